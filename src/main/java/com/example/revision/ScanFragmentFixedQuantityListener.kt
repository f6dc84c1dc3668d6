/*
 * Editor-action listener that keeps the views used for entering a quantity. On each action it
 * passes them, together with the raw callback arguments, to handleFixedQuantityAction.
 */
package com.example.revision

import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

/**
 * Delegates editor actions on tv_number1 to handleFixedQuantityAction with the captured views.
 */
internal class ScanFragmentFixedQuantityListener(
    private val tvNumber1: TextView,
    private val inputQuantity: EditText,
    private val calculatorIcon: ImageView,
    private val inputBarcode: EditText,
    private val fragment: ScanFragment
) : TextView.OnEditorActionListener {
    override fun onEditorAction(
        v: TextView?,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // The helper's Boolean is returned unchanged. True tells the TextView the action was
        // consumed, and false lets default handling run. The arguments v and event may be null.
        return handleFixedQuantityAction(
            tvNumber1,
            inputQuantity,
            calculatorIcon,
            inputBarcode,
            fragment,
            v,
            actionId,
            event
        )
    }
}
