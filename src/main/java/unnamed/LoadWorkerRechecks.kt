/*
 * Downloads a JSON array of items to recheck and converts each one into a Scan. The response's
 * field names are mapped onto the Scan properties. An empty array still reaches onSuccess, as an
 * empty list. Failed HTTP status, malformed JSON and network errors each produce their own fixed
 * message prefix.
 */
package unnamed

import com.example.revision.Scan

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException

/**
 * The request runs on IO and the callbacks on Main. IOException and JSONException are caught here.
 */
suspend fun loadWorkerRechecks(
    apiUrl: String,
    database: Database,
    onSuccess: (List<Scan>) -> Unit,
    onError: (String) -> Unit
) = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .build()
        // The blocking call happens on the IO dispatcher that the function switched to.
        val response = database.client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string()
            responseBody?.let {
                val jsonArray = JSONArray(it)
                val scanList = mutableListOf<Scan>()
                for (i in 0 until jsonArray.length()) {
                    // getJSONObject throws JSONException if an element is not an object, so one
                    // bad entry aborts the whole list.
                    val jsonObject = jsonArray.getJSONObject(i)
                    val scan = Scan(
                        id = jsonObject.getInt("id"),
                        barcode = jsonObject.getString("barkodas"),
                        code = jsonObject.getString("prekes_Kodas"),
                        description = jsonObject.getString("aprasymas"),
                        quantity = jsonObject.getDouble("kiekis"),
                        measure = jsonObject.getString("matas"),
                        location = jsonObject.getString("lokacija"),
                        shelf = jsonObject.getString("lentyna"),
                        0,
                        false
                    )
                    scanList.add(scan)
                }

                // The callback switches to Main so that it can touch UI state. The list is
                // complete before it is handed over.
                withContext(Dispatchers.Main) {
                    onSuccess(scanList)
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
            // The localizedMessage text may be null, in which case the string shows "null".
            onError("Network Error: ${e.localizedMessage}")
        }
    }
}
