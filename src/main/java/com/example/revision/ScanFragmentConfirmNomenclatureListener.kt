/*
 * Click listener for the new-nomenclature popup. It captures the popup's fields, the barcode, the
 * fragment and the window when it is built, and hands them to confirmNewNomenclature on every
 * click.
 */
package com.example.revision

import android.view.View
import android.widget.EditText
import android.widget.PopupWindow

/**
 * Binds the new-nomenclature popup's confirm button to confirmNewNomenclature with its fields.
 */
internal class ScanFragmentConfirmNomenclatureListener(
    private val sku: EditText,
    private val measure: EditText,
    private val name: EditText,
    private val barcode: String,
    private val fragment: ScanFragment,
    private val window: PopupWindow
) : View.OnClickListener {
    /**
     * The clicked view may be null and is forwarded unchanged. The EditText views themselves are
     * passed, not a copy of their text.
     */
    override fun onClick(view: View?) {
        confirmNewNomenclature(
            sku,
            measure,
            name,
            barcode,
            fragment,
            window,
            view
        )
    }
}
