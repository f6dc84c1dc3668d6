/*
 * Hands parsed nomenclatures to onSuccess, or sends onError a parsing error when parsing produced
 * null.
 */
package unnamed

import com.example.revision.Nomenclature

fun deliverNomenclatures(
    nomenclatures: List<Nomenclature>?,
    onSuccess: (List<Nomenclature>) -> Unit,
    onError: (String) -> Unit
) {
    if (nomenclatures != null) {
        onSuccess(nomenclatures.toMutableList())
    } else {
        onError("Parsing error: data was null")
    }
}
