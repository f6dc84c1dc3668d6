/*
 * Passes a nullable nomenclature list to onSuccess as a mutable list, or calls onError when it is
 * null.
 */
package unnamed

import com.example.revision.Nomenclature

fun Database.deliverNomenclatures(
    nomenclatures: List<Nomenclature>?,
    onSuccess: (MutableList<Nomenclature>) -> Unit,
    onError: (String) -> Unit
) {
    if (nomenclatures != null) {
        onSuccess(nomenclatures.toMutableList())
    } else {
        onError("Parsing error: data was null")
    }
}
