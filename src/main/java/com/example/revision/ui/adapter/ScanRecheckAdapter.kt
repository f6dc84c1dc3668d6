/*
 * Shows recheck scan entries as cards, each with its code, quantity, shelf, barcode, an optional
 * description and a status marker for new entries. Each Scan is wrapped in an Item that carries
 * isNew and highlight flags. ListAdapter compares submitted lists through DIFF_CALLBACK, and each
 * holder inflates item_scan_recheck. bind then fills the views and picks a background. Taps on the
 * card and on the delete button pass the scan and its isNew flag to the two constructor callbacks.
 */
package com.example.revision.ui.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.revision.R
import com.example.revision.Scan
import com.google.android.material.card.MaterialCardView

class ScanRecheckAdapter(
    private val onItemClick: (Scan, Boolean) -> Unit,
    private val onDeleteClick: (Scan, Boolean) -> Unit
) : ListAdapter<ScanRecheckAdapter.Item, ScanRecheckAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Item>() {
            override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
                // Identity combines id, scan_nr, location and isNew, so a scan that switches
                // between new and existing counts as a different item and is replaced rather than
                // updated in place.
                return oldItem.scan.id == newItem.scan.id &&
                        oldItem.scan.scan_nr == newItem.scan.scan_nr &&
                        oldItem.scan.location == newItem.scan.location &&
                        oldItem.isNew == newItem.isNew
            }

            override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
                // Uses data class equality, which compares scan, isNew and highlight, so a change
                // in highlight alone still triggers a rebind of that row.
                return oldItem == newItem
            }
        }
    }

    data class Item(
        val scan: Scan,
        val isNew: Boolean,
        val highlight: Boolean
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_scan_recheck, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    // Whole quantities are shown without a decimal part
    private fun formatQuantity(quantity: Double): String {
        // For example, 3.0 % 1.0 is 0.0, so it shows as "3", while 2.5 has a remainder and shows
        // as "2.5".
        return if (quantity % 1.0 == 0.0) {
            quantity.toInt().toString()
        } else {
            quantity.toString()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast requires the root view of item_scan_recheck to be a MaterialCardView, otherwise
         * creating the holder throws ClassCastException.
         */
        private val card: MaterialCardView = itemView as MaterialCardView
        private val codeText: TextView = itemView.findViewById(R.id.text_code)
        private val quantityText: TextView = itemView.findViewById(R.id.text_quantity)
        private val shelfText: TextView = itemView.findViewById(R.id.text_shelf)
        private val barcodeText: TextView = itemView.findViewById(R.id.text_barcode)
        private val descriptionText: TextView = itemView.findViewById(R.id.text_description)
        private val statusText: TextView = itemView.findViewById(R.id.text_status)
        private val deleteButton: ImageButton = itemView.findViewById(R.id.button_delete)

        fun bind(item: Item) {
            val context = itemView.context
            val scan = item.scan
            
            codeText.text = scan.code
            quantityText.text = formatQuantity(scan.quantity)
            shelfText.text = scan.shelf

            barcodeText.text = scan.barcode
            descriptionText.text = scan.description
            // GONE rather than INVISIBLE means a blank description takes up no space in the card.
            descriptionText.visibility = if (scan.description.isNotBlank()) View.VISIBLE else View.GONE
            statusText.visibility = if (item.isNew) View.VISIBLE else View.GONE

            // isNew is checked first, so an item that is both new and highlighted gets the new
            // background.
            val backgroundColor = when {
                item.isNew -> context.getColor(R.color.recheck_new_bg)
                item.highlight -> context.getColor(R.color.recheck_checked_bg)
                else -> context.getColor(R.color.recheck_existing_bg)
            }
            card.setCardBackgroundColor(backgroundColor)

            // Listeners are set again on every bind because holders are recycled. Each lambda
            // captures this bind's scan and isNew, so a reused holder reports the item it
            // currently shows.
            itemView.setOnClickListener {
                Log.d("ScanRecheckAdapter", "Item clicked - scan: ${scan.barcode}, isNew: ${item.isNew}")
                onItemClick(scan, item.isNew)
            }

            deleteButton.setOnClickListener {
                Log.d("ScanRecheckAdapter", "Delete button clicked - scan: ${scan.barcode}")
                onDeleteClick(scan, item.isNew)
            }
        }
    }
}
