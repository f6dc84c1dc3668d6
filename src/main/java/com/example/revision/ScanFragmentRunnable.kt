package com.example.revision

import android.widget.EditText
import android.widget.TextView

/**
 * Lets runPostedAction be queued as a Runnable, with these views captured at construction.
 */
internal class ScanFragmentRunnable(
    private val input: EditText,
    private val fragment: ScanFragment,
    private val input2: EditText,
    private val status: TextView,
    private val result: TextView
) : Runnable {
    override fun run() {
        runPostedAction(
            input,
            fragment,
            input2,
            status,
            result
        )
    }
}
