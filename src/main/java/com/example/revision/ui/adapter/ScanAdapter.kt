/*
 * Shows scan rows with barcode, quantity, shelf and an optional description, plus optional delete
 * and edit buttons. showActions is fixed for each adapter instance and decides for every row
 * whether the action container is visible and its buttons are wired. DiffUtil treats two scans as
 * the same row only when id, scan_nr and location all match. Quantities are formatted so that
 * whole numbers lose their trailing ".0".
 */
package com.example.revision.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.revision.R
import com.example.revision.Scan
import com.google.android.material.button.MaterialButton

class ScanAdapter(
    private val showActions: Boolean,
    private val onDeleteClick: (Scan) -> Unit,
    private val onEditClick: (Scan) -> Unit
) : ListAdapter<Scan, ScanAdapter.ScanViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Scan>() {
            // All three fields must match, so a scan whose location changes is treated as one row
            // removed and another inserted, not as an update.
            override fun areItemsTheSame(oldItem: Scan, newItem: Scan): Boolean =
                oldItem.id == newItem.id &&
                    oldItem.scan_nr == newItem.scan_nr &&
                    oldItem.location == newItem.location

            override fun areContentsTheSame(oldItem: Scan, newItem: Scan): Boolean =
                oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_scan, parent, false)
        return ScanViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScanViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * The check uses the remainder after division by 1.0. For example, 3.0 becomes "3" and 2.5
     * becomes "2.5". For -2.0 the remainder is -0.0, which compares equal to 0.0, so the output is
     * "-2".
     */
    private fun formatQuantity(quantity: Double): String {
        return if (quantity % 1.0 == 0.0) {
            quantity.toInt().toString()
        } else {
            quantity.toString()
        }
    }

    inner class ScanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val barcodeTextView: TextView = itemView.findViewById(R.id.text_barcode)
        private val quantityTextView: TextView = itemView.findViewById(R.id.text_quantity)
        private val shelfTextView: TextView = itemView.findViewById(R.id.text_shelf)
        private val descriptionTextView: TextView = itemView.findViewById(R.id.text_description)
        private val deleteButton: MaterialButton = itemView.findViewById(R.id.button_delete)
        private val editButton: MaterialButton = itemView.findViewById(R.id.button_edit)
        private val actionsContainer: LinearLayout = itemView.findViewById(R.id.container_actions)

        fun bind(scan: Scan) {
            barcodeTextView.text = scan.barcode
            quantityTextView.text = formatQuantity(scan.quantity)
            shelfTextView.text = scan.shelf
            descriptionTextView.text = scan.description
            // An empty or whitespace-only description is set to GONE so that it takes up no space
            // in the row.
            descriptionTextView.visibility = if (scan.description.isNotBlank()) View.VISIBLE else View.GONE
            
            // Handle actions visibility
            actionsContainer.visibility = if (showActions) View.VISIBLE else View.GONE
            
            // The listeners capture this bind's scan, so delete and edit always act on the row
            // shown.
            if (showActions) {
                deleteButton.setOnClickListener {
                    onDeleteClick(scan)
                }
                editButton.setOnClickListener {
                    onEditClick(scan)
                }
            } else {
                // With actions off, the listeners are cleared as well as hidden, so no stale
                // callback is left attached to the buttons.
                deleteButton.setOnClickListener(null)
                editButton.setOnClickListener(null)
            }
        }
    }
}
