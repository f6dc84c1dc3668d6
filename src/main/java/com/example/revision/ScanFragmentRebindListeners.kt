package com.example.revision

import android.widget.EditText
import android.widget.TextView

/**
 * Lets rebindListeners be queued as a Runnable, with these views captured at construction.
 */
internal class ScanFragmentRebindListeners(
    private val inputQuantity: EditText,
    private val fragment: ScanFragment,
    private val inputBarcode: EditText,
    private val pavadinimas: TextView,
    private val measure: TextView
) : Runnable {
    override fun run() {
        rebindListeners(
            inputQuantity,
            fragment,
            inputBarcode,
            pavadinimas,
            measure
        )
    }
}
