/*
 * Reports a nomenclature post through onError(false) or onSuccess(true) on OkHttp's callback
 * thread, and on success also empties the shared newnomenclatures list.
 */
package unnamed

import com.example.revision.newnomenclatures
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PostNomenclaturesCallback(
    private val onError: (Boolean) -> Unit,
    private val onSuccess: (Boolean) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        onError(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                onError(false)
            } else {
                onSuccess(true)
                // Cleared only after onSuccess returns, so that callback still sees the list
                // contents; !! throws if the list is null.
                newnomenclatures!!.clear()
            }
        }
    }
}
