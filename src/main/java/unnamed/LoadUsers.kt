package unnamed

import com.example.revision.Worker
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException

/**
 * onSuccess receives an empty list when the array is empty. A JSONException from a missing or
 * mistyped field is reported to onError.
 */
suspend fun loadUsers(apiUrl: String, database: Database, onSuccess: (List<Worker>) -> Unit, onError: (String) -> Unit) {
    withContext(Dispatchers.IO) {  // Perform network request in background thread
        try {
            val request = Request.Builder()
                .url(apiUrl)
                .get()
                .build()

            val response = database.client.newCall(request).execute()

            if (response.isSuccessful) {
                // A null body fires neither callback.
                response.body?.string()?.let { jsonString ->
                    val dataArray = JSONArray(jsonString)
                    val fetchedWorkers = mutableListOf<Worker>()

                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)

                        val id = item.getInt("id")
                        val firstName = item.getString("firstName")
                        val lastName = item.getString("lastName")
                        val company = item.getString("company")
                        // toMutableList copies the parsed IDs into a new list owned by this
                        // Worker.
                        val projects = database.parseJsonArray(item.getJSONArray("projectIds")).toMutableList()
                        val locations = database.parseJsonArray(item.getJSONArray("locationIds")).toMutableList()
                        // The full name is taken as sent, not built from firstName and lastName.
                        val workerName = item.getString("fullName")

                        val fetchedUser = Worker(
                            id = id,
                            firstname = firstName,
                            lastname = lastName,
                            company = company,
                            projectIds = projects,
                            locationIds = locations,
                            fullname = workerName
                        )
                        // Add the fetched user to the list
                        fetchedWorkers.add(fetchedUser)
                    }
                    // Call onSuccess on the main thread after all processing is done
                    withContext(Dispatchers.Main) {
                        onSuccess(fetchedWorkers)
                    }
                }
            } else {
                response.close()
                // Handle unsuccessful response in Main thread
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
            // Handle network errors in the Main thread
            withContext(Dispatchers.Main) {
                // localizedMessage can be null, which the template renders as the text "null".
                onError("Network Error: ${e.localizedMessage}")
            }
        }
    }
}
