/*
 * Suspending routine that uploads the scans through the fragment and reports the outcome in a
 * toast. On success it also refreshes the info and reloads the scans into the given view.
 */
package com.example.revision

import android.view.View
import android.widget.Toast

internal class ScanFragmentSendScans(
    private val fragment: ScanFragment,
    private val view: View
) {
    suspend fun run() {
        val success = fragment.sendScans()

        if (success) {
            Toast.makeText(fragment.context, "Skenavimai sėkmingai nusiųsti į serverį.", Toast.LENGTH_SHORT).show()
            // setupInfo runs before loadScans. On failure nothing is refreshed.
            fragment.setupInfo()

            fragment.loadScans(view)
        } else {
            Toast.makeText(fragment.context, "Nepavyko nusiųsti skenavimų.", Toast.LENGTH_SHORT).show()
        }
    }
}
