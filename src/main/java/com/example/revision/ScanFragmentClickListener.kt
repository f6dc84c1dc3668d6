package com.example.revision

import android.view.View
import android.widget.EditText
import android.widget.PopupWindow

/**
 * Binds one keypad button to handleKeypadClick with fixed fields.
 */
internal class ScanFragmentClickListener(
    private val input: EditText,
    private val input2: EditText,
    private val input3: EditText,
    private val label: String,
    private val fragment: ScanFragment,
    private val window: PopupWindow
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view is forwarded as received and may be null.
        handleKeypadClick(
            input,
            input2,
            input3,
            label,
            fragment,
            window,
            view
        )
    }
}
