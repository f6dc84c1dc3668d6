/*
 * On a 2xx response removes the posted scans from the shared scans list, clears the scan cache,
 * then reports success; on failure it calls onError(false) and leaves both untouched. Runs on
 * OkHttp's callback thread.
 */
package unnamed

import com.example.revision.scanCacheManager
import com.example.revision.scans
import com.example.revision.Scan
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PostScansCallback(
    private val onError: (Boolean) -> Unit,
    private val deletionScans: List<Scan>,
    private val onSuccess: (Boolean) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        onError(false)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!response.isSuccessful) {
                onError(false)
            } else {
                // removeAll drops only elements equal to one in deletionScans, so scans added
                // later remain; !! throws if scans is null.
                scans!!.removeAll(deletionScans)
                scanCacheManager?.clearCache()
                onSuccess(true)
            }
        }
    }
}
