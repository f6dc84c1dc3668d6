/*
 * Reports a fixed fetch-failure message to onError on the main dispatcher.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deliverProjectsError(onError: (String) -> Unit){
withContext(Dispatchers.Main) {
                    onError("Error: Unable to fetch data")
                }
}
