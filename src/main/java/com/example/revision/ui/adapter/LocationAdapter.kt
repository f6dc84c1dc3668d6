/*
 * Shows each worker location as a bold button whose background tint reflects its state, and hands
 * clicks back to the caller. ListAdapter diffs new lists through DIFF_CALLBACK, and
 * onBindViewHolder passes each item to ViewHolder.bind, which picks the colors. The freeLocations
 * list is read on every bind. checkIfHasScans is called during binding only for locations that are
 * not free.
 */
package com.example.revision.ui.adapter

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.revision.R
import com.example.revision.WorkerLocations
import com.google.android.material.button.MaterialButton

/**
 * The rows are not rebound when the freeLocations list changes, so its contents are seen only when
 * rows are next bound.
 */
class LocationAdapter(
    private val onItemClick: (WorkerLocations) -> Unit,
    private val checkIfHasScans: (String) -> Boolean,
    private val freeLocations: List<String> = emptyList()
) : ListAdapter<WorkerLocations, LocationAdapter.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<WorkerLocations>() {
            // Rows are matched by locationId, so a status change to the same location rebinds that
            // row instead of removing it and inserting a new one.
            override fun areItemsTheSame(oldItem: WorkerLocations, newItem: WorkerLocations): Boolean =
                oldItem.locationId == newItem.locationId

            // Any difference under WorkerLocations equality makes DiffUtil rebind the row, which
            // recomputes its colors.
            override fun areContentsTheSame(oldItem: WorkerLocations, newItem: WorkerLocations): Boolean =
                oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_location, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val locationButton: MaterialButton = itemView.findViewById(R.id.button_location)

        fun bind(location: WorkerLocations) {
            val context = itemView.context
            locationButton.text = location.locationNr
            locationButton.typeface = Typeface.create(
                Typeface.DEFAULT,
                Typeface.BOLD
            )
            
            // A location is free if its status is "Laisva" or if its number appears in
            // freeLocations, so the list can mark a location free whatever its status says.
            val isFreeLocation =
                location.status == "Laisva" ||
                location.locationNr in freeLocations
            // Because of short-circuit evaluation, checkIfHasScans never runs for free locations.
            val hasScans = !isFreeLocation && checkIfHasScans(location.locationNr)
            
            // Free locations share the background used for locations with scans, and every branch
            // sets both the text color and the tint so that no recycled button keeps old colors.
            if (isFreeLocation) {
                locationButton.setTextColor(ContextCompat.getColor(context, R.color.status_text))
                locationButton.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.status_scan_bg)
                )
            } else {
                locationButton.setTextColor(ContextCompat.getColor(context, R.color.status_text))
                // The order matters because hasScans outranks status. A "Baigta" location with
                // scans gets status_scan_bg, while an unrecognised status with no scans gets
                // surface_muted.
                val backgroundColor = when {
                    hasScans -> R.color.status_scan_bg
                    location.status == "Baigta" -> R.color.status_completed_bg
                    location.status == "Pradėta" -> R.color.status_started_bg
                    location.status == "Priskirta" -> R.color.status_assigned_bg
                    else -> R.color.surface_muted
                }
                locationButton.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(context, backgroundColor)
                )
            }
            
            // The listener is replaced on every bind, so a recycled button reports the location it
            // currently shows.
            locationButton.setOnClickListener {
                onItemClick(location)
            }
        }
    }
}
