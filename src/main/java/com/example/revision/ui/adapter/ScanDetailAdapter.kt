/*
 * Shows detail rows for scans: code and measure on one line, then quantity, shelf, barcode and an
 * optional description. A tap on the row goes to onItemClick, and the delete icon goes to
 * onDeleteClick. Row identity and quantity formatting follow the same rules as in ScanAdapter.
 */
package com.example.revision.ui.adapter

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

class ScanDetailAdapter(
    private val onItemClick: (Scan) -> Unit,
    private val onDeleteClick: (Scan) -> Unit
) : ListAdapter<Scan, ScanDetailAdapter.ScanDetailViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Scan>() {
            // A row is the same only when id, scan_nr and location all match, so any change to one
            // of these counts as a removal and an insertion.
            override fun areItemsTheSame(oldItem: Scan, newItem: Scan): Boolean =
                oldItem.id == newItem.id &&
                    oldItem.scan_nr == newItem.scan_nr &&
                    oldItem.location == newItem.location

            override fun areContentsTheSame(oldItem: Scan, newItem: Scan): Boolean =
                oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanDetailViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_scan_detail, parent, false)
        return ScanDetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScanDetailViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Whole quantities drop the decimal part: 4.0 shows as "4" and 0.25 as "0.25".
     */
    private fun formatQuantity(quantity: Double): String {
        return if (quantity % 1.0 == 0.0) {
            quantity.toInt().toString()
        } else {
            quantity.toString()
        }
    }

    inner class ScanDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val codeTextView: TextView = itemView.findViewById(R.id.text_code)
        private val quantityTextView: TextView = itemView.findViewById(R.id.text_quantity)
        private val shelfTextView: TextView = itemView.findViewById(R.id.text_shelf)
        private val barcodeTextView: TextView = itemView.findViewById(R.id.text_barcode)
        private val descriptionTextView: TextView = itemView.findViewById(R.id.text_description)
        private val deleteButton: ImageButton = itemView.findViewById(R.id.button_delete)

        fun bind(scan: Scan) {
            // Code and measure are joined with five spaces in one TextView. For example, code "A1"
            // and measure "kg" show as "A1     kg".
            codeTextView.text = scan.code + "     " + scan.measure
            quantityTextView.text = formatQuantity(scan.quantity)
            shelfTextView.text = scan.shelf
            barcodeTextView.text = scan.barcode
            descriptionTextView.text = scan.description


            // A blank description is hidden so the row shrinks to fit.
            descriptionTextView.visibility = if (scan.description.isNotBlank()) View.VISIBLE else View.GONE

            // Both listeners are set again on every bind and capture the current scan. The delete
            // ImageButton handles its own clicks, so tapping it fires onDeleteClick and not the
            // row click.
            itemView.setOnClickListener {
                onItemClick(scan)
            }

            deleteButton.setOnClickListener {
                onDeleteClick(scan)
            }
        }
    }
}
