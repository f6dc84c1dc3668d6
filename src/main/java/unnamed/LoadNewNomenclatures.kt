/*
 * Fetches a JSON list of nomenclatures with a blocking GET through the database's HTTP client,
 * parses it with Moshi, and then passes on either the list or an error message. The network and
 * parsing work runs on the calling coroutine's dispatcher, while each callback call is switched to
 * the Main dispatcher.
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

suspend fun loadNewNomenclatures(
    apiUrl: String,
    database: Database,
    onSuccess: (List<Nomenclature>) -> Unit,
    onError: (String) -> Unit
) {
    try {
        val request = Request.Builder().url(apiUrl).get().build()
        // execute() blocks the current thread until the response arrives, and any IOException it
        // throws goes to the catch block below.
        val response = database.client.newCall(request).execute()

        if (!response.isSuccessful) {
            response.close()
            // Only the status code is reported, so the unread response is closed before the
            // callback runs.
            withContext(Dispatchers.Main) { reportHttpError(onError, response) };
            return
        }

        val source = response.body?.source()
        if (source == null){ withContext(Dispatchers.Main) { reportEmptyBody(onError)}; return }

        source.use {
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            val listType = Types.newParameterizedType(List::class.java, Nomenclature::class.java)
            val adapter: JsonAdapter<List<Nomenclature>> = moshi.adapter(listType)

            val nomenclatures = response.body?.source()?.use { adapter.fromJson(it) }

            withContext(Dispatchers.Main) {
                deliverNomenclatures(nomenclatures, onSuccess, onError)
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
        withContext(Dispatchers.Main) { reportNetworkError(onError, e) }
    }

}
