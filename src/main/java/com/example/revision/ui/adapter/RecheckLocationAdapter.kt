/*
 * Lists recheck targets as buttons whose text combines location, shelf, barcode, description and
 * quantity. The list adapter diffs submitted lists by scan id, so rows update in place. Each bind
 * replaces both listeners on the reused button, so a recycled row never acts on an earlier scan.
 */
package com.example.revision.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.revision.R
import com.example.revision.Scan
import com.example.revision.currentRecheckLocation
import com.google.android.material.button.MaterialButton

/**
 * Each recheck target is shown as one button. A tap opens it for recounting and a long press opens
 * its quantity correction; both set currentRecheckLocation first. onItemClick is called on a tap,
 * and onItemLongClick gets the scan, its position and the pressed button on a long press.
 */
class RecheckLocationAdapter(
    private val onItemClick: () -> Unit,
    private val onItemLongClick: (Scan, Int, MaterialButton) -> Unit
) : ListAdapter<Scan, RecheckLocationAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Scan>() {
            // Matching ids mark the same row. areContentsTheSame then uses equals to decide
            // whether that row must be rebound.
            override fun areItemsTheSame(oldItem: Scan, newItem: Scan): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: Scan, newItem: Scan): Boolean =
                oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recheck_location, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val locationButton: MaterialButton = itemView.findViewById(R.id.button_location)

        fun bind(scan: Scan) {
            // For example, location "12", shelf "B", barcode "123", description "Varžtas" and
            // quantity 5.0 give "12/B  123  Varžtas  5.0". The Double quantity always shows a
            // decimal part.
            locationButton.text =
                "${scan.location}/${scan.shelf}  ${scan.barcode}  ${scan.description}  ${scan.quantity}"

            locationButton.setOnClickListener {
                // The scan is stored before the callback and the navigation, so both already see
                // this scan as current.
                currentRecheckLocation = scan
                onItemClick()
                it.findNavController().navigate(R.id.action_recheckLocationsFragment_to_ScansRecheckFragment)
            }
            locationButton.setOnLongClickListener {
                currentRecheckLocation = scan
                // adapterPosition is read at press time, so it reflects moves since binding. It is
                // NO_POSITION (-1) if the item was removed meanwhile.
                onItemLongClick(scan, adapterPosition, locationButton)
                it.findNavController().navigate(R.id.action_recheckLocationsFragment_to_editRecheckQuantityFragment)
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same gesture.
                true
            }
        }
    }
}
