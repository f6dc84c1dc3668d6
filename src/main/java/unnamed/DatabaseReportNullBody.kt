/*
 * Reports a missing response body to onError with a fixed message.
 */
package unnamed

fun Database.reportNullBody(onError: (String) -> Unit) {
    onError("Response body is null")
}
