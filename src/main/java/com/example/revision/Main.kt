/*
 * Shows the logged-in worker's projects in a list and, when one is tapped, prepares that project
 * and opens the locations screen. The project list is requested once when the view is created. It
 * is copied into the shared workerProjects value and also handed to the adapter. A tap stores the
 * project in currentProject, sends a device assignment and then loads nomenclatures. Navigation
 * happens only after those nomenclatures arrive.
 */
package com.example.revision

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.revision.ui.adapter.ProjectAdapter
import java.time.LocalDateTime
import unnamed.Database

// Projektų sąrašas: prisijungusio darbuotojo projektai
class Main : Fragment() {
    private val database = Database()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pasirinkus projektą: priskiriamas įrankis, užkraunamos nomenklatūros, einama į lokacijas
        val projectAdapter = ProjectAdapter { item, button ->
            button.isEnabled = false
            // Set before any request, so it is already in place when the nomenclature callback
            // navigates away.
            currentProject = item.project
            // Both callbacks are empty, so the assignment's result is ignored and navigation does
            // not wait for it. The device and loggedInUser must already be set, or the !! throws.
            database.postAssignDevice(device!!.id, loggedInUser!!.id, LocalDateTime.now().toString(), {}, {})
            database.fetchNomenclatures({ fetchedNomenclatures ->
                nomenclatures = fetchedNomenclatures.toMutableList()
                findNavController().navigate(R.id.action_main_to_locationsFragment)
            }, { error ->
                Toast.makeText(context, "Klaida: $error", Toast.LENGTH_SHORT).show()
                // The button is re-enabled only on failure so the project can be tapped again. On
                // success it stays disabled while the screen navigates away.
                button.isEnabled = true
            })
        }
        view.findViewById<RecyclerView>(R.id.recycler_projects).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = projectAdapter
        }

        // On error only a toast appears, and the list keeps whatever it showed before, which on
        // first load is nothing.
        database.fetchWorkerProjects({ fetchedProjects ->
            workerProjects = fetchedProjects.toMutableList()
            projectAdapter.submitList(fetchedProjects)
        }, { error ->
            Toast.makeText(context, "Klaida: $error", Toast.LENGTH_SHORT).show()
        })
    }
}
