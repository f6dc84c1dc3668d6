/*
 * Fetches a JSON object with a blocking GET and extracts its numeric buhalterinis field, passing
 * it to onSuccess on the main dispatcher. Each failure path instead sends onError a message on the
 * main dispatcher: error status, missing field, malformed JSON or network failure.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import org.json.JSONException
import java.io.IOException

suspend fun loadScanLeftover(
    apiUrl: String,
    database: Database,
    onSuccess: (Double) -> Unit,
    onError: (String) -> Unit,
) {
    try {
        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .build()

        val response = database.client.newCall(request).execute()
        if (response.isSuccessful) {
            response.body?.string()?.let { responseBody ->
                val jsonObject = JSONObject(responseBody)
                // has() separates a missing key from a bad value: {} reports "not found", while
                // {"buhalterinis":"abc"} throws in getDouble and reports a parse error.
                val buhalterinis = if (jsonObject.has("buhalterinis")) {
                    jsonObject.getDouble("buhalterinis")
                } else {
                    null
                }
                withContext(Dispatchers.Main) {
                    if (buhalterinis != null) {
                        onSuccess(buhalterinis)
                    } else {
                        onError("Error: 'buhalterinis' not found")
                    }
                }
            }
        } else {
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
            // A null localizedMessage produces the text "Network Error: null".
            onError("Network Error: ${e.localizedMessage}")
        }
    }
}
