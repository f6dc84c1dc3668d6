/*
 * Fetches scans from apiUrl with a blocking GET through database.client, parses the JSON array
 * body into Scan objects, and passes the list with onSuccess to fetchScansAdd. The network and
 * parsing steps run on the IO dispatcher, and every callback hop switches to Main. Each scan takes
 * its location from currentLocation rather than from the response. A non-success status, a
 * JSONException or an IOException calls onError(false) on Main instead.
 */
package unnamed

import com.example.revision.Scan
import com.example.revision.currentLocation
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException

/**
 * Runs the blocking request on the IO dispatcher and reports back on Main. A JSONException from a
 * missing or mistyped field is reported to onError.
 */
suspend fun loadScans(apiUrl: String, database: Database, onSuccess: (Boolean) -> Unit, onError: (Boolean) -> Unit){
    withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(apiUrl)
                .get()
                .build()

            // execute() blocks the calling thread, which is why all of this sits inside
            // Dispatchers.IO.
            val response = database.client.newCall(request).execute()

            if (response.isSuccessful) {
                // When the body is null the let block is skipped, so neither callback runs.
                response.body?.string()?.let { jsonString ->
                    val dataArray = JSONArray(jsonString)
                    val fetchedScans = mutableListOf<Scan>()

                    // An empty array yields an empty list, which still goes to fetchScansAdd.
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)

                        // Any get call throws JSONException on a missing or unconvertible key, so
                        // the whole batch is dropped and no partial list is delivered.
                        val id = item.getInt("id")
                        val barcode = item.getString("barkodas")
                        val productCode = item.getString("prekes_kodas")
                        val description = item.getString("aprasymas")
                        val quantity = item.getDouble("kiekis")
                        val unit = item.getString("matas")
                        // Scans are assigned to the worker's currently selected location
                        val locationNr = currentLocation!!.locationNr
                        val shelf = item.getString("lentyna")
                        val scanSequenceNumber = item.getInt("skenavimo_eil_nr")
                        val recheck = item.getBoolean("recheck")

                        val fetchedScan = Scan(
                            id = id,
                            code = productCode,
                            barcode = barcode,
                            description = description,
                            quantity = quantity,
                            measure = unit,
                            location = locationNr,
                            shelf = shelf,
                            scan_nr = scanSequenceNumber,
                            recheck = recheck
                        )

                        fetchedScans.add(fetchedScan)
                    }
                    withContext(Dispatchers.Main) {
                        fetchScansAdd(fetchedScans, onSuccess)
                    }
                }
            } else {
                // The body is never read on this path, so the response is closed here before
                // reporting.
                response.close()
                // Handle unsuccessful response in Main thread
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
            // Handle network errors in the Main thread
            withContext(Dispatchers.Main) {
                onError(false)
            }
        }
    }
}
