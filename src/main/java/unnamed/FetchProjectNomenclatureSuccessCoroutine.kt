/*
 * Passes the fetched list to onSuccess only when it holds at least one item, so an empty list
 * triggers no callback at all.
 */
package unnamed

import com.example.revision.Nomenclature

class FetchProjectNomenclatureSuccessCoroutine(private val fetchedNomenclatures: List<Nomenclature>, private val onSuccess: (List<Nomenclature>) -> Unit) {

    suspend fun run() {
        if (fetchedNomenclatures.isNotEmpty()) {
            onSuccess(fetchedNomenclatures)
        }
    }
}
