/*
 * Fetches a JSON array over HTTP, copies fixed keys from each object into a Nomenclature by hand
 * with org.json, and reports the outcome on Dispatchers.Main through the Success, Error and
 * NetworkError wrapper classes. The whole body is read into a string before parsing starts.
 * loadProjectNomenclature builds the fetcher and runs it in one call.
 */
package unnamed

import com.example.revision.Nomenclature
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException

class FetchProjectNomenclatureCoroutine(
    private val apiUrl: String,
    private val database: Database,
    private val onSuccess: (List<Nomenclature>) -> Unit,
    private val onError: (String) -> Unit
) {
    suspend fun run() {
        try {
            val request = Request.Builder().url(apiUrl).get().build()
            val response = database.client.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                // A null body falls through this check and skips both callbacks, so the caller
                // hears nothing.
                if (responseBody != null) {
                    // Malformed JSON or a missing key throws JSONException, reported to onError.
                    val dataArray = JSONArray(responseBody)
                    val fetchedNomenclatures = mutableListOf<Nomenclature>()

                    // For example, a body of [] gives length 0 and an empty list, and the success
                    // wrapper then calls nothing, so neither callback fires.
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        // Every key must be present with the expected type, so one bad item throws
                        // and drops the whole list rather than only that entry.
                        val nomenclature = Nomenclature(
                            barcode = item.getString("barkodas"),
                            code = item.getString("kodas"),
                            name = item.getString("pavadinimas"),
                            measure = item.getString("matas"),
                            group = item.getString("grupe"),
                            unknown = item.getBoolean("arAtpazintas")
                        )
                        fetchedNomenclatures.add(nomenclature)
                    }

                    withContext(Dispatchers.Main) {
                        FetchProjectNomenclatureSuccessCoroutine(fetchedNomenclatures, onSuccess).run()
                    }
                }
            } else {
                // The body is never read on this path, so the response is closed explicitly.
                response.close()
                withContext(Dispatchers.Main) { FetchProjectNomenclatureErrorCoroutine(onError).run() }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                // This message is built inline here, while the other failures go through wrapper
                // classes.
                onError("Error: Unable to parse response")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            withContext(Dispatchers.Main) { FetchProjectNomenclatureNetworkErrorCoroutine(onError, e).run() }
        }
    }
}

suspend fun loadProjectNomenclature(apiUrl: String, database: Database, onSuccess: (List<Nomenclature>) -> Unit, onError: (String) -> Unit) =
    FetchProjectNomenclatureCoroutine(apiUrl, database, onSuccess, onError).run()
