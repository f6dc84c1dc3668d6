/*
 * Shows the scans stored on the server for the current location as a list that can be narrowed by
 * a shelf spinner and a barcode search field, and lets the user delete a scan or reopen a finished
 * location. When the view is created and the internet check passes, the shared scansInServer list
 * is cleared and database.fetchScans is called. Its success callback builds the shelf options,
 * shows the filtered list and only then attaches the spinner and search listeners. Each listener
 * writes currentShelfFilter and currentSearchQuery and reruns applyFilters, then
 * updateDisplayedScans. A delete goes from a confirmation dialog to database.deleteScan, then
 * removes the scan from scansInServer and refreshes both the spinner and the list.
 */
package com.example.revision

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.revision.ui.adapter.ScanDetailAdapter
import com.google.android.material.textfield.TextInputEditText

import unnamed.Database

class ScansServerFragment : Fragment() {

    private lateinit var shelfSpinner : Spinner
    /**
     * "Lentyna" is the spinner's first entry and means no shelf filter: applyFilters skips shelf
     * matching while this value or a blank one is set.
     */
    private var currentShelfFilter: String = "Lentyna"
    private var currentSearchQuery: String = ""

    private lateinit var scanAdapter: ScanDetailAdapter
    private lateinit var scansRecyclerView: RecyclerView
    val database = Database()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_location, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Deprecated("Deprecated in Java")
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val reopenLocationMenuItem = menu.findItem(R.id.action_open_location)

        // If currentLocation is null, the comparison is false and the reopen item stays hidden. It
        // is shown, tinted red, only for status "Baigta".
        if (currentLocation?.status == "Baigta") {
            reopenLocationMenuItem?.isVisible = true
            reopenLocationMenuItem?.icon?.setColorFilter(
                ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark),
                android.graphics.PorterDuff.Mode.SRC_ATOP
            )
        } else {
            reopenLocationMenuItem?.isVisible = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scans_server, container, false)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.action_open_location -> {
                // Both callbacks switch to the UI thread before showing a toast or navigating.
                // They do nothing once the fragment has no activity. The handler returns true at
                // once, before either result arrives.
                database.reopenLocation(onSuccess = {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), "Lokacija atidaryta sėkmingai", Toast.LENGTH_SHORT).show()
                        view?.findNavController()?.navigate(R.id.action_scanMain_to_locationsFragment)
                    }
                }, onError =
                {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), "Klaida atidarant lokacija", Toast.LENGTH_SHORT).show()
                    }
                }
                )
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        scansRecyclerView = view.findViewById(R.id.recycler_scans)
        // Tapping a row does nothing; the second callback routes a delete request through the
        // confirmation dialog.
        scanAdapter = ScanDetailAdapter(
            {},
            { scan -> confirmDeleteScan(scan) }
        )

        scansRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        scansRecyclerView.adapter = scanAdapter

        shelfSpinner = view.findViewById(R.id.spinner_shelf)

        // This is null when the fragment has no context, and the `== true` check below then treats
        // it the same as no internet.
        val isInternetAvailable = context?.let { database.isInternetAvailable(it) }

        if (isInternetAvailable == true) {
            // The !! throws if scansInServer is null; clearing it here means the callback below
            // sees only what this fetch put back.
            scansInServer!!.clear()

            // The filters are reset so a recreated view starts with the whole location.
            // setText("") runs before the watcher is added, so it does not trigger an extra
            // refilter.
            database.fetchScans(onSuccess = {
                currentShelfFilter = "Lentyna"
                currentSearchQuery = ""
                updateShelfOptions(scansInServer!!)
                updateDisplayedScans(applyFilters())

                val searchField = view.findViewById<TextInputEditText>(R.id.search_field)
                searchField.requestFocus()
                searchField.setText("")

                shelfSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Both listeners read both controls, so the stored filter state matches
                        // the UI whichever control changed.
                        currentShelfFilter = shelfSpinner.selectedItem.toString()
                        currentSearchQuery = searchField.text.toString()
                        updateDisplayedScans(applyFilters())
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }

                searchField.addTextChangedListener(object : android.text.TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        currentSearchQuery = s.toString()
                        currentShelfFilter = shelfSpinner.selectedItem.toString()
                        updateDisplayedScans(applyFilters())
                    }

                    override fun afterTextChanged(s: android.text.Editable?) {
                    }
                })
            }, onError = {
                Toast.makeText(context, "Nera skanu serveryje", Toast.LENGTH_SHORT).show()
            })
        } else {
            Toast.makeText(context, "Nera interneto", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The !! throws if currentLocation is null, as it does in every helper below that reads it.
     */
    private fun getScanCount(filteredScans: List<Scan>): Int {
        return filteredScans.count { it.location == currentLocation!!.locationNr }
    }

    /**
     * Only scans at the current location count: quantities 2.0 and 0.5 there, plus 4.0 elsewhere,
     * sum to 2.5.
     */
    private fun getScanQuantitySum(filteredScans: List<Scan>): Double {
        return filteredScans.sumOf { if (it.location == currentLocation!!.locationNr) it.quantity else 0.0 }
    }

    private fun getMaxShelf(filteredScans: List<Scan>): String {
        var shelf = "0"
        for (scan in filteredScans) {
            // Shelves are compared as numbers, so "10" beats "9"; a shelf that is not a number counts
            // as 0. Starting at "0" means an empty list yields "0".
            if ((scan.shelf.toIntOrNull() ?: 0) > shelf.toInt() && scan.location == currentLocation!!.locationNr) {
                shelf = scan.shelf
            }
        }
        return shelf
    }

    /**
     * Returns "Lentyna" first, then each distinct shelf of the current location in first-seen
     * order: shelves "3", "1", "3" give ["Lentyna", "3", "1"]. The duplicate check is
     * case-sensitive.
     */
    private fun getShelfs(filteredScans: List<Scan>): MutableList<String> {
        val shelfs = mutableListOf<String>()
        shelfs.add("Lentyna")
        for (scan in filteredScans) {
            if (!shelfs.contains(scan.shelf) && scan.location == currentLocation!!.locationNr) {
                shelfs.add(scan.shelf)
            }
        }
        return shelfs
    }

    private fun getScansCount(filteredScans: List<Scan>): Int {
        var count = 0
        for (scan in filteredScans) {
            if(currentLocation!!.locationNr == scan.location){
                count ++
            }
        }
        return count
    }

    /**
     * The filters run in order: location, then whole-shelf match, then case-insensitive barcode
     * substring, then the sort. A null scansInServer or currentLocation yields an empty list.
     * Shelves "9", "10" and "x" come out as 10, 9, x, because "x" counts as 0. The sort is stable,
     * so scans keep their order within a shelf.
     */
    fun applyFilters(): List<Scan> {
        var filtered = scansInServer?.let { scans ->
            scans.filter { scan ->
                currentLocation != null && scan.location == currentLocation!!.locationNr
            }
        } ?: emptyList()

        if (currentShelfFilter != "Lentyna" && currentShelfFilter.isNotBlank()) {
            // The shelf filter matches the whole shelf: choosing shelf "1" keeps neither "12" nor "21".
            filtered = filtered.filter { it.shelf.equals(currentShelfFilter, ignoreCase = true) }
        }

        if (currentSearchQuery.isNotBlank()) {
            filtered = filtered.filter { it.barcode.contains(currentSearchQuery, ignoreCase = true) }
        }

        // This sort is also by number, so "10" is listed before "9".
        filtered = filtered.sortedByDescending { it.shelf.toIntOrNull() ?: 0 }
        return filtered
    }

    fun updateDisplayedScans(filteredScans: List<Scan>) {
        // The title is highest shelf, count and quantity sum. Shelves "2" and "7" with quantities
        // 1.0 and 2.5 give "Serveryje/7/2/3.5"; the sum is a Double, so 3 prints as "3.0".
        val titleTxt = "Serveryje/" + this.getMaxShelf(filteredScans) + "/" + this.getScanCount(filteredScans) + "/" + this.getScanQuantitySum(filteredScans)
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(titleTxt)
        // The adapter receives copies of the Scan objects, so its items are separate instances
        // from those held in scansInServer.
        scanAdapter.submitList(filteredScans.map { it.copy() })
    }



    /**
     * Returns silently when the fragment is detached. Otherwise the spinner is rebuilt, and the
     * current shelf stays selected if it still exists (matched case-insensitively). If it does
     * not, the filter falls back to "Lentyna" at index 0.
     */
    private fun updateShelfOptions(scans: List<Scan>) {
        val context = context ?: return
        val shelves = this.getShelfs(scans)

        val shelfAdapter = CustomSpinnerAdapter(context, shelves).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        shelfSpinner.adapter = shelfAdapter

        val selectedShelfIndex = shelves.indexOfFirst { it.equals(currentShelfFilter, ignoreCase = true) }
        if (selectedShelfIndex >= 0) {
            shelfSpinner.setSelection(selectedShelfIndex, false)
        } else {
            currentShelfFilter = "Lentyna"
            shelfSpinner.setSelection(0, false)
        }
    }

    /**
     * Whole numbers drop the decimal part: 3.0 shows as "3", while 2.5 stays "2.5".
     */
    private fun formatQuantity(quantity: Double): String {
        return if (quantity % 1.0 == 0.0) {
            quantity.toInt().toString()
        } else {
            quantity.toString()
        }
    }

    private fun confirmDeleteScan(scan: Scan) {
        // requireContext would throw on a detached fragment. The check is repeated when "Taip" is
        // pressed, because the dialog can still be open after the fragment leaves.
        if (!isAdded) return

        val message = buildString {
            append("Barkodas: ${scan.barcode}\n")
            append("Pavadinimas: ${scan.description}\n")
            append("Lentyna: ${scan.shelf}\n")
            append("Matas: ${scan.measure}\n")
            append("Kiekis: ${formatQuantity(scan.quantity)}\n\n")
            append("Ar tikrai norite šią prekę ištrinti?")
        }

        AlertDialog.Builder(requireContext())
            .setTitle("Ištrinti prekę?")
            .setMessage(message)
            .setPositiveButton("Taip") { _, _ ->
                if (!isAdded) return@setPositiveButton
                handleDeleteScan(scan)
            }
            .setNegativeButton("Ne", null)
            .show()
    }

    private fun handleDeleteScan(scan: Scan) {
        database.deleteScan(
            scanId = scan.id,
            onSuccess = {
                activity?.runOnUiThread {
                    // The match uses several fields, not just id, and removes every entry that
                    // matches. It is false when scansInServer is null or nothing matched, and then
                    // no refresh or toast follows.
                    val removedFromServer = scansInServer?.removeIf {
                        it.id == scan.id &&
                                it.location == scan.location &&
                                it.scan_nr == scan.scan_nr &&
                                it.barcode == scan.barcode &&
                                it.code == scan.code &&
                                it.quantity == scan.quantity
                    } ?: false

                    if (removedFromServer) {
                        // The spinner is rebuilt because the deleted scan may have been the last
                        // one on its shelf; if that shelf was selected, the filter resets to
                        // "Lentyna".
                        scansInServer?.let { updateShelfOptions(it) }
                        updateDisplayedScans(applyFilters())
                        Toast.makeText(context, "Scan deleted successfully", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onError = {
                activity?.runOnUiThread {
                    Toast.makeText(context, "Failed to delete scan", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The guard covers a view destroyed before onViewCreated set the field. Clearing the
        // adapter drops the RecyclerView's link to it.
        if (::scansRecyclerView.isInitialized) {
            scansRecyclerView.adapter = null
        }
    }

    /**
     * Position 0, "Lentyna", acts as a disabled header in the dropdown and cannot be picked from
     * the list. It can still be shown as the current selection through setSelection(0).
     */
    class CustomSpinnerAdapter(context: Context, private val entries: List<String>) :
        ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, entries) {

        override fun isEnabled(position: Int) = position >= 1

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent) as TextView

            if (position < 1) {
                view.isEnabled = false
                view.text = entries[position]
                view.isClickable = false
            } else {
                view.isEnabled = true
            }

            return view
        }
    }

}
