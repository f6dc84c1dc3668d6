/*
 * Sends onError the failed HTTP status; for example, 404 gives "Error: 404".
 */
package unnamed

import okhttp3.Response

fun reportHttpError(onError: (String) -> Unit, response: Response) {
    onError("Error: ${response.code}")
}
