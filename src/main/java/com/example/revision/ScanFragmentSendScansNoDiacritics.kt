/*
 * Runs the same flow as the other send routine: sendScans, then setupInfo and loadScans(view) on
 * success. Only its toast texts differ, because they are written without diacritics.
 */
package com.example.revision

import android.view.View
import android.widget.Toast

internal class ScanFragmentSendScansNoDiacritics(
    private val fragment: ScanFragment,
    private val view: View
) {
    suspend fun run() {
        val success = fragment.sendScans()
        if (success) {
            Toast.makeText(fragment.context, "Skenavimai sekmingai nusiusti i serveri", Toast.LENGTH_SHORT).show()
            // The refresh steps run only when sendScans returns true, and in this order.
            fragment.setupInfo()
            fragment.loadScans(view)
        } else {
            Toast.makeText(fragment.context, "Nepavyko nusiusti skenavimu", Toast.LENGTH_SHORT).show()
        }
    }
}
