/*
 * Maps a location post result to onError(false) for an I/O failure or non-2xx status and
 * onSuccess(true) otherwise. The callbacks are called on OkHttp's dispatcher thread.
 */
package unnamed

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PostLocationCallback(
    private val onError: (Boolean) -> Unit,
    private val onSuccess: (Boolean) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        onError(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // Closing through use frees the connection since the body is not consumed.
        response.use {
            if (!response.isSuccessful) {
                onError(false)
            } else {
                onSuccess(true)
            }
        }
    }
}
