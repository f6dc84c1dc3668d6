/*
 * Passes the exception's localized message to onError with a network prefix.
 */
package unnamed

import java.io.IOException

fun fetchDevicesNetworkError(
    onError: (String) -> Unit,
    e: IOException
) {
    onError("Network Error: ${e.localizedMessage}")
}
