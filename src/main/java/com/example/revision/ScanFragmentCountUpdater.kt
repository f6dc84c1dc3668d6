/*
 * Count callback: hides the loading spinner, shows the count in calcEditText and moves the cursor
 * after the last digit.
 */
package com.example.revision

import android.view.View

internal class ScanFragmentCountUpdater(private val fragment: ScanFragment) : (Int) -> Unit {
    override fun invoke(count: Int) {
        fragment.loadingSpinner.visibility = View.GONE
        fragment.calcEditText.setText(count.toString())
        fragment.calcEditText.setSelection(fragment.calcEditText.text.length)
    }
}
