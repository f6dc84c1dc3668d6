/*
 * Appends fetched scans to the shared server list, then reports success.
 */
package unnamed

import com.example.revision.Scan
import com.example.revision.scansInServer

suspend fun fetchScansAdd(
    fetchedScans: List<Scan>,
    onSuccess: (Boolean) -> Unit,
) {
    scansInServer!!.addAll(fetchedScans)
    onSuccess(true)
}
