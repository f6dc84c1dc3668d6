/*
 * Turns a network IOException into an error message for the callback.
 */
package unnamed

import java.io.IOException

suspend fun fetchWorkerTimeError(
    onError: (String) -> Unit,
    e: IOException
) {
    onError("Network Error: ${e.localizedMessage}")
}
