package unnamed

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeleteAssignedDeviceCallback(
    private val onError: (Boolean) -> Unit,
    private val onSuccess: (Boolean) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        // onError always gets false.
        onError(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // A non-2xx status reports false to onError, as a transport failure does.
            if (!it.isSuccessful) onError(false) else onSuccess(true)
        }
    }
}
