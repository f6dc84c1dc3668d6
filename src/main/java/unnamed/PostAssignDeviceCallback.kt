/*
 * Turns an OkHttp result into two Boolean callbacks, with onError(false) for network failure or a
 * non-2xx status and onSuccess(true) otherwise. Each callback is posted to the main looper so it
 * runs on the UI thread.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PostAssignDeviceCallback(
    private val onError: (Boolean) -> Unit,
    private val onSuccess: (Boolean) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        Handler(Looper.getMainLooper()).post {
            onError(false)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // The posted block may run after use has closed the response, but it reads only the
            // status flag.
            Handler(Looper.getMainLooper()).post {
                if (!response.isSuccessful) {
                    onError(false)
                } else {
                    onSuccess(true)
                }
            }
        }
    }
}
