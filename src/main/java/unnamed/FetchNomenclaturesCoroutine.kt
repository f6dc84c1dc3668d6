/*
 * Fetches a JSON list of Nomenclature records over HTTP, decodes it with Moshi, then switches to
 * Dispatchers.Main to pass the result or an error, with the caller's callbacks, to helper
 * functions. The request uses a blocking execute on database.client, so the caller's dispatcher
 * decides which thread waits on the network. loadNomenclatures builds the fetcher and runs it in
 * one call.
 */
package unnamed

import com.example.revision.Nomenclature
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class FetchNomenclaturesCoroutine(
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
                val responseBody = response.body?.source()

                if (responseBody == null) {
                    // A successful response with no body ends the call here, and only the error
                    // path runs.
                    withContext(Dispatchers.Main) { reportEmptyBody(onError) }
                    return
                }

                responseBody.use {
                    val moshi = Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()

                    // The parameterized type keeps the element type, which List::class.java alone
                    // would lose; KotlinJsonAdapterFactory lets Moshi build the adapter by
                    // reflection.
                    val listType = Types.newParameterizedType(
                        List::class.java,
                        Nomenclature::class.java
                    )

                    val adapter: JsonAdapter<List<Nomenclature>> = moshi.adapter(listType)
                    // The list is parsed from a second lookup of the body's source.
                    val noms = response.body?.source()?.use { source -> adapter.fromJson(source) }

                    withContext(Dispatchers.Main) {
                        deliverNomenclatures(noms, onSuccess, onError)
                    }
                }

            } else {
                // The response is closed before it is passed to reportHttpError.
                response.close()
                withContext(Dispatchers.Main) { reportHttpError(onError, response) }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            withContext(Dispatchers.Main) { reportNetworkError(onError, e) }
        }
    }
}

suspend fun loadNomenclatures(apiUrl: String, database: Database, onSuccess: (List<Nomenclature>) -> Unit, onError: (String) -> Unit) =
    FetchNomenclaturesCoroutine(apiUrl, database, onSuccess, onError).run()
