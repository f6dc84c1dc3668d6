/*
 * Builds a network-error message from the exception's localizedMessage and passes it to onError; a
 * null message appears as the text null.
 */
package unnamed

import java.io.IOException

class FetchProjectNomenclatureNetworkErrorCoroutine(private val onError: (String) -> Unit, private val e: IOException) {

    suspend fun run() {
        onError("Network Error: ${e.localizedMessage}")
    }
}
