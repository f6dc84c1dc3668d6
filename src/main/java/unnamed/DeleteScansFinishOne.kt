/*
 * Counts down the pending deletions shared across callbacks, and reports success only if no
 * callback set the failure flag.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class DeleteScansFinishOne(
    private val remaining: AtomicInteger,
    private val anyFailed: AtomicBoolean,
    private val onError: (Boolean) -> Unit,
    private val onSuccess: (Boolean) -> Unit
) : () -> Unit {

    // Reports the overall result once the last pending deletion has finished
    override fun invoke() {
        // Only the call that brings remaining to 0 reports, for example the third of three.
        if (remaining.decrementAndGet() == 0) {
            if (anyFailed.get()) 
              onError(false)
            else
              onSuccess(true)
        }
    }
}
