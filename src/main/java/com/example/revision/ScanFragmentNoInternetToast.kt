/*
 * Shows one fixed short toast through the fragment's context whenever run is called.
 */
package com.example.revision

import android.widget.Toast

internal class ScanFragmentNoInternetToast(private val fragment: ScanFragment) {
    fun run() {
        Toast.makeText(fragment.context, "Nera interneto", Toast.LENGTH_SHORT).show()
    }
}
