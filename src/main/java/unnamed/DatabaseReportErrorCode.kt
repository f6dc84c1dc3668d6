/*
 * Reports an HTTP response's status code to onError as an error message.
 */
package unnamed

import okhttp3.Response

fun Database.reportErrorCode(onError: (String) -> Unit, response: Response) {
    onError("Error: ${response.code}")
}
