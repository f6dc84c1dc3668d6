/*
 * Writes a calculator result into the quantity field as text, puts the cursor at its end and asks
 * for focus after a short delay.
 */
package com.example.revision

import android.widget.EditText

internal class ScanFragmentCalcResultHandler(private val inputQuantity: EditText) : (Double) -> Unit {
    override fun invoke(calcResult: Double) {
        // Drops a trailing ".0" of the Double's text, so 12.0 becomes "12" and 2.5 stays "2.5".
        if (calcResult.toString().length > 2) {
            val modifiedResult = calcResult.toString().removeSuffix(".0")
            inputQuantity.setText(modifiedResult)
            // The focus request is posted to run 300 ms later, so the setSelection call below runs
            // before it.
            inputQuantity.postDelayed({ inputQuantity.requestFocus() }, 300)
            inputQuantity.setSelection(inputQuantity.length())
        } else {
            inputQuantity.setText("0")
            inputQuantity.postDelayed({ inputQuantity.requestFocus() }, 300)
            inputQuantity.setSelection(inputQuantity.length())
        }
    }
}
