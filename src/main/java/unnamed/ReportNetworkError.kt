/*
 * Sends onError an I/O failure's message after the prefix "Network Error:".
 */
package unnamed

import java.io.IOException

fun reportNetworkError(onError: (String) -> Unit, e: IOException) {
    onError("Network Error: ${e.localizedMessage}")
}
