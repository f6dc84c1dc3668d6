/*
 * Passes the fetched scans straight to onSuccess, with no check for an empty list.
 */
package unnamed

import com.example.revision.Scan

class FetchScanFindingsSuccessCoroutine(private val onSuccess: (List<Scan>) -> Unit, private val fetchedScans: List<Scan>) {

    suspend fun run() {
        onSuccess(fetchedScans)
    }
}
