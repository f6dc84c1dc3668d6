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
        // Only transport failures reach onError, always with false.
        onError(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // A non-2xx status throws instead of calling onError; use still closes the response.
            if (!it.isSuccessful) throw IOException("Unexpected code $it")
            onSuccess(true)
        }
    }
}
