/*
 * Callback that ignores its Boolean argument and always resumes the captured continuation with
 * false.
 */
package com.example.revision

import kotlinx.coroutines.CancellableContinuation

internal class ScanFragmentResumeFalse(
    private val continuation: CancellableContinuation<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // A continuation may be resumed only once, so this callback must fire at most once.
        continuation.resumeWith(Result.success(false))
    }
}
