/*
 * Fetches worker location entries with a blocking GET through database.client. It parses the JSON
 * array body into WorkerLocations tied to loggedInUser and hands the filtered list to onSuccess on
 * the main dispatcher. A non-2xx status, a parse failure and an IO failure each reach onError with
 * its own message, also on the main dispatcher. Because the call blocks, the caller's coroutine
 * should not run on the main thread.
 */
package unnamed

import com.example.revision.WorkerLocations
import com.example.revision.loggedInUser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException

suspend fun loadWorkerProjectLocations(
    apiUrl: String,
    database: Database,
    onSuccess: (List<WorkerLocations>) -> Unit,
    onError: (String) -> Unit
) {
    val request = Request.Builder()
        .url(apiUrl)
        .get()
        .build()
    
    try {
        // execute() blocks the calling thread. A JSONException from a malformed body or a missing
        // key is reported to onError.
        val response = database.client.newCall(request).execute()
        // Only a 2xx status is parsed; any other status closes the response and reports a generic
        // error.
        if (response.isSuccessful) {
            // string() reads and closes the body; if the body is null, neither callback runs.
            val data = response.body?.string()
            if (data != null) {
                val jsonArray = JSONArray(data)
                val workerLocations = mutableListOf<WorkerLocations>()
                
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    
                    // A single bad entry throws, so the whole list is discarded rather than that
                    // entry being skipped.
                    val locationId = obj.getInt("locationId")
                    val locationNr = obj.getString("locationNumber")
                    val status = obj.getString("status")
                    val startTime = obj.getString("startTime")
                    val endTime = obj.getString("endTime")
                    
                    // Each entry takes the logged-in user's id; a null loggedInUser throws
                    // NullPointerException, which neither catch block handles.
                    val workerLocation = WorkerLocations(
                        locationId,
                        locationNr,
                        loggedInUser!!.id,
                        startTime,
                        endTime,
                        status
                    )
                    
                    // Entries with location number "00000" are left out
                    if (workerLocation.locationNr != "00000") {
                        workerLocations.add(workerLocation)
                    }
                }
                
                // The list is delivered even when empty, for example for a body of [] or one where
                // every entry has number "00000".
                withContext(Dispatchers.Main) {
                    onSuccess(workerLocations)
                }
            }
        } else {
            // Closing releases the unread body and its connection.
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
            onError("Network Error: ${e.localizedMessage}")
        }
    }
}
