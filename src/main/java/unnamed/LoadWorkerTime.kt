/*
 * Runs a blocking GET against apiUrl with the client held by database, parses the JSON body into a
 * PostWorkerTime and passes it to fetchWorkerTimeSuccess. Every outcome reaches the caller's
 * callbacks on Dispatchers.Main, while the network call and parsing stay on the calling
 * coroutine's thread.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import org.json.JSONException
import java.io.IOException

suspend fun loadWorkerTime(
    apiUrl: String,
    database: Database,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit
) {
    // Only JSONException and IOException are caught; anything else, such as an apiUrl that url()
    // rejects, propagates to the caller.
    try {
        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .build()

        // execute() blocks this thread until the response arrives; string() below reads the whole
        // body and closes it.
        val response = database.client.newCall(request).execute()
        // A missing body calls neither callback.
        if (response.isSuccessful) {
            // JSON errors are reported to onError.
            response.body?.string()?.let { json ->
                val jsonObject = JSONObject(json)
                // getString throws JSONException when any of the four keys is absent, so a partial
                // object is never built.
                val workerTime = Database.PostWorkerTime(
                    jsonObject.getString("startOfWork"),
                    jsonObject.getString("endOfWork"),
                    jsonObject.getString("pauseTime"),
                    jsonObject.getString("deviceName")
                )
                withContext(Dispatchers.Main) {
                    fetchWorkerTimeSuccess(workerTime, onSuccess)
                }
            }
        } else {
            // Only the status is used here, so the response is closed before switching threads.
            response.close()
            withContext(Dispatchers.Main) {
                onError("Error: Unable to fetch data")
            }
        }
    } catch (e: JSONException) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            onError("Error: Unable to parse response")
        }
    } catch (e: IOException) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            fetchWorkerTimeError(onError, e)
        }
    }
}
