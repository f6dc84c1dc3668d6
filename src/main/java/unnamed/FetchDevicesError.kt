/*
 * Reports a fixed fetch-failure message to onError, with no response detail.
 */
package unnamed

fun fetchDevicesError(
    onError: (String) -> Unit
) {
    onError("Error: Unable to fetch data")
}
