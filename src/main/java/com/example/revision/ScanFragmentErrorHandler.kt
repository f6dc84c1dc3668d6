/*
 * Error callback: hides the loading spinner and shows the message in a short toast, prefixed with
 * "Error: ".
 */
package com.example.revision

import android.view.View
import android.widget.Toast

internal class ScanFragmentErrorHandler(private val fragment: ScanFragment) : (String) -> Unit {
    override fun invoke(it: String) {
        fragment.loadingSpinner.visibility = View.GONE
        Toast.makeText(
            fragment.requireContext(),
            "Error: $it",
            Toast.LENGTH_SHORT
        ).show()
    }
}
