/*
 * Reports a worker-time post on the main thread: onError(false) for network failure or a non-2xx
 * status, onSuccess(true) otherwise. Both paths post through a Handler on the main looper, so UI
 * code can run in the callbacks.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PostWorkerTimeCallback(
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
            // Consume the body before the response is closed
            response.body?.string()
            // The posted block can run after use has closed the response; it reads only
            // isSuccessful, which needs no open body.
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
