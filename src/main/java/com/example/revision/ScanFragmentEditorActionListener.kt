package com.example.revision

import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

/**
 * Delegates editor actions to handleEditorAction with the captured views.
 */
internal class ScanFragmentEditorActionListener(
    private val anchor: TextView,
    private val input: EditText,
    private val icon: ImageView,
    private val input2: EditText,
    private val fragment: ScanFragment
) : TextView.OnEditorActionListener {
    override fun onEditorAction(
        v: TextView?,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // A true result tells the TextView the action was consumed, so its default handling is
        // skipped.
        return handleEditorAction(
            anchor,
            input,
            icon,
            input2,
            fragment,
            v,
            actionId,
            event
        )
    }
}
