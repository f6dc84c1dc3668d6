/*
 * Sends onError a fixed message when a response has no body.
 */
package unnamed

fun reportEmptyBody(onError: (String) -> Unit) {
    onError("Response body is null")
}
