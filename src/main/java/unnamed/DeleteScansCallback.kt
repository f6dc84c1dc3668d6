/*
 * Sets the shared failure flag when one deletion fails, either in transport or with a non-2xx
 * status.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DeleteScansCallback(
    private val anyFailed: AtomicBoolean,
    private val finishOne: () -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        anyFailed.set(true)
        finishOne()
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!it.isSuccessful) anyFailed.set(true)
        }
        // This runs on every outcome, so each request counts down exactly once.
        finishOne()
    }
}
