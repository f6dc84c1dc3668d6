/*
 * Fetches a JSON array of scan records with a blocking GET through the database's HTTP client, and
 * builds a Scan from each element with its last constructor argument set to false. The resulting
 * list goes to onSuccess on the main dispatcher. A non-successful status, a JSON failure or an I/O
 * failure calls onError(false) on the main dispatcher instead.
 */
package unnamed

import com.example.revision.Scan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

// Suspend function to fetch scan findings
suspend fun loadScanFindings(
    apiUrl: String,
    database: Database,
    onSuccess: (List<Scan>) -> Unit,
    onError: (Boolean) -> Unit,
) {
    try {
        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .build()

        // execute() blocks the calling thread until the response arrives. Malformed JSON or a
        // missing key is reported to onError.
        val response = database.client.newCall(request).execute()
        if (response.isSuccessful) {
            // string() reads and closes the body; if the body is null, neither callback runs.
            response.body?.string()?.let { responseBody ->
                val dataArray = JSONArray(responseBody)
                val fetchedScans = mutableListOf<Scan>()
                // Elements keep their array order, and an empty array "[]" passes an empty list to
                // onSuccess.
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val scan = Scan(
                        item.getInt("id"),
                        item.getString("barkodas"),
                        item.getString("prekes_Kodas"),
                        item.getString("aprasymas"),
                        item.getDouble("kiekis"),
                        item.getString("matas"),
                        item.getString("lokacija"),
                        item.getString("lentyna"),
                        item.getInt("skenavimo_Eil_Nr"),
                        false
                    )
                    fetchedScans.add(scan)
                }
                withContext(Dispatchers.Main) {
                    FetchScanFindingsSuccessCoroutine(onSuccess, fetchedScans).run()
                }
            }
        } else {
            // Closing the response here releases the connection, since this branch never reads the
            // body.
            response.close()
            withContext(Dispatchers.Main) {
                onError(false)
            }
        }
    } catch (e: JSONException) {
        // Only JSON and I/O exceptions are mapped to onError; any other exception propagates to
        // the caller.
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
