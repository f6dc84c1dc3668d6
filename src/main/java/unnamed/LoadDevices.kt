/*
 * Fetches the device list with a GET request and parses the JSON array of objects into Device
 * values. The result or error is then delivered on the main dispatcher. The response is read with
 * a blocking call on the caller's thread. The success, HTTP-failure and network-failure callbacks
 * go through helper functions, while a parse failure calls onError directly.
 */
package unnamed

import com.example.revision.Device
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException

suspend fun loadDevices(
    apiUrl: String,
    database: Database,
    onSuccess: (List<Device>) -> Unit,
    onError: (String) -> Unit
) {
    try {
        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .build()

        // execute() blocks the current thread and nothing here switches dispatcher, so callers
        // must not be on Main.
        val response = database.client.newCall(request).execute()
        if (response.isSuccessful) {
            // string() reads the whole body into memory and closes it, so this path needs no
            // explicit close.
            val responseBody = response.body?.string()

            // A successful response with a null body invokes neither callback.
            if (responseBody != null) {
                // JSON parse or missing-field errors throw JSONException, reported to onError.
                val dataArray = JSONArray(responseBody)
                val fetchedDevices = mutableListOf<Device>()

                for (i in 0 until dataArray.length()) {
                    // Each element needs an int deviceID and a string name. For example,
                    // {"deviceID":3,"name":"A"} becomes Device(3, "A").
                    val obj = dataArray.getJSONObject(i)

                    fetchedDevices.add(
                        Device(
                            id = obj.getInt("deviceID"),
                            name = obj.getString("name")
                        )
                    )
                }

                withContext(Dispatchers.Main) {
                    fetchDevicesSuccess(onSuccess, fetchedDevices)
                }
            }
        } else {
            // The body is unread on this path, so it is closed here to release the connection.
            response.close()
            withContext(Dispatchers.Main) {
                fetchDevicesError(onError)
            }
        }
    } catch (e: JSONException) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            // A parse failure anywhere in the array discards all devices parsed so far.
            onError("Error: Unable to parse response")
        }
    } catch (e: IOException) {
        e.printStackTrace()

        withContext(Dispatchers.Main) {
            fetchDevicesNetworkError(onError, e)
        }
    }
}
