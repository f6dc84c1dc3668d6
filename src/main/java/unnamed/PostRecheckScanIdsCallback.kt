/*
 * Reports a scan-id recheck post: onSuccess(true) for a 2xx status, onError(false) for any other
 * status or an I/O failure. Callbacks run on OkHttp's callback thread.
 */
package unnamed

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PostRecheckScanIdsCallback(
    private val onError: (Boolean) -> Unit,
    private val onSuccess: (Boolean) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        onError(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // Same mapping as the other callbacks with the branches swapped.
            if (response.isSuccessful) {
                onSuccess(true)
            } else {
                onError(false)
            }
        }
    }
}
