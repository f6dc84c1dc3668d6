/*
 * Fetches a JSON array of location strings over HTTP with the database's OkHttp client and
 * delivers the result on the main dispatcher. A successful response yields the parsed list, which
 * is empty when the body is null or is the server's no-locations message. A non-successful status,
 * a JSON parse error or an I/O error calls onError(false).
 */
package unnamed

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException

suspend fun loadFreeLocations(
    apiUrl: String,
    database: Database,
    onSuccess: (List<String>) -> Unit,
    onError: (Boolean) -> Unit
) {
    try {
        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .build()

        // execute() runs the request synchronously and blocks the coroutine's current thread; only
        // the callbacks below are moved to the main dispatcher.
        val response = database.client.newCall(request).execute()
        val freeLocations = mutableListOf<String>()

        if (response.isSuccessful) {
            val responseBody = response.body?.string()

            // If the server returns "No locations found", we just return the empty list
            if (responseBody != "No locations found" && responseBody != null) {
                val dataArray = JSONArray(responseBody)
                // For a body of ["A1","B2"], the loop adds "A1" and then "B2" to the list.
                for (i in 0 until dataArray.length()) {
                    freeLocations.add(dataArray.getString(i))
                }
            }

            withContext(Dispatchers.Main) {
                onSuccess(freeLocations)
            }
        } else {
            response.close()
            withContext(Dispatchers.Main) {
                onError(false)
            }
        }
    } catch (e: JSONException) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            onError(false)
        }
    } catch (e: IOException) {
        e.printStackTrace()

        withContext(Dispatchers.Main) {
            onError(false)
        }
    }
}
