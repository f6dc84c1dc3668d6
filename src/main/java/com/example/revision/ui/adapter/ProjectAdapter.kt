/*
 * Lists projects as buttons and passes each click to the caller together with the button that was
 * pressed. Rows are matched by project.id and compared by full ProjectWorkers equality, so a
 * renamed project rebinds its existing row.
 */
package com.example.revision.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.revision.ProjectWorkers
import com.example.revision.R
import com.google.android.material.button.MaterialButton

class ProjectAdapter(
    private val onProjectClick: (ProjectWorkers, MaterialButton) -> Unit
) : ListAdapter<ProjectWorkers, ProjectAdapter.ProjectViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ProjectWorkers>() {
            override fun areItemsTheSame(
                oldItem: ProjectWorkers,
                newItem: ProjectWorkers
            ): Boolean = oldItem.project.id == newItem.project.id

            override fun areContentsTheSame(
                oldItem: ProjectWorkers,
                newItem: ProjectWorkers
            ): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_project, parent, false)
        return ProjectViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val projectButton: MaterialButton = itemView.findViewById(R.id.button_project)

        fun bind(item: ProjectWorkers) {
            projectButton.text = item.project.name
            // The callback receives the button itself and can change it, so the enabled state is
            // reset on every bind to keep a recycled button from carrying over state from another
            // project.
            projectButton.isEnabled = true
            // The listener is rebound with the current item so that clicks on a recycled view
            // report the right project.
            projectButton.setOnClickListener {
                onProjectClick(item, projectButton)
            }
        }
    }
}
