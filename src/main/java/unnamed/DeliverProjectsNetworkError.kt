/*
 * Reports an IOException to onError on the main dispatcher, prefixing its localized message with a
 * network-error label.
 */
package unnamed

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deliverProjectsNetworkError(onError: (String) -> Unit, e: IOException){
   withContext(Dispatchers.Main) {
            onError("Network Error: ${e.localizedMessage}")
        } 
}
