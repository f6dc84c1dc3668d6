/*
 * Passes a fixed fetch-failure message to onError when run is called.
 */
package unnamed

class FetchProjectNomenclatureErrorCoroutine(private val onError: (String) -> Unit) {

    suspend fun run() {
        onError("Error: Unable to fetch data")
    }
}
