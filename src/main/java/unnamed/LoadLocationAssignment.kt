/*
 * Asks the server with a GET whether a location is still held, then calls back on the main thread:
 * onSuccess(true) for a 2xx status, onError(false) for any other status.
 */
package unnamed

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Only the status is read: 2xx means the location is still assigned to the worker.
 */
suspend fun loadLocationAssignment(
    apiUrl: String,
    database: Database,
    onSuccess: (Boolean) -> Unit,
    onError: (Boolean) -> Unit
) {
    try {
        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .build()

        val assigned = database.client.newCall(request).execute().use { it.isSuccessful }

        withContext(Dispatchers.Main) {
            if (assigned) onSuccess(true) else onError(false)
        }
    } catch (e: IOException) {
        // An I/O failure is treated like a refusal, so the same error callback runs. Other
        // exceptions are not caught here and reach the caller.
        e.printStackTrace()

        withContext(Dispatchers.Main) {
            onError(false)
        }
    }
}
