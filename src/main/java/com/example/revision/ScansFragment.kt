/*
 * Shows the shared `scans` list in a RecyclerView, filtered by a search field, and lets the user
 * delete a scan or change its quantity in a popup. Each change mutates the shared list in place,
 * then mirrors it into `ScanCacheManager` by list index, keyed by the logged-in user's name and
 * the current location number. `onViewCreated` must build the cache manager and the adapter before
 * `refreshScans` can render anything. The whole list is also written to the cache in `onPause` and
 * `onDestroyView`, and `loadScansFromCache` merges cached scans back in while skipping duplicates.
 */
package com.example.revision

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.revision.ui.adapter.ScanAdapter
import com.google.android.material.textfield.TextInputEditText

class ScansFragment : Fragment(){
    private lateinit var scansRecyclerView: RecyclerView
    private lateinit var scansAdapter: ScanAdapter
    private lateinit var  scanCacheManager: ScanCacheManager
    /**
     * An empty or blank query disables filtering; the text watcher updates it on every keystroke.
     */
    private var searchQuery: String = ""


    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_scans, container, false)
    }

    override fun onViewCreated(view:View, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)

        // Created here, so the cache calls in the click handlers, `onPause` and
        // `loadScansFromCache` depend on this view having been created first.
        scanCacheManager = ScanCacheManager(requireContext())

        scansRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_scans)

        scansAdapter = ScanAdapter(
            showActions = true,
            onDeleteClick = { scan -> handleDeleteScan(scan) },
            onEditClick = {scan -> handleEditScan(scan)}

        )

        scansRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        scansRecyclerView.adapter = scansAdapter

        refreshScans()


        // The title shows max shelf / scan count / quantity sum for the current location, computed
        // only here; later deletes and edits don't recompute it. The cast throws if the host
        // activity isn't an `AppCompatActivity`.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.title = "Skenavimai" +
                "/${getMaxShelf()}" +
                "/${getScanCount()}" +
                "/${getScanQuantitySum()}"

        val searchField = view.findViewById<TextInputEditText>(R.id.search_field)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Null text becomes "", which `refreshScans` treats as no filter.
                searchQuery = s?.toString().orEmpty()
                refreshScans()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })

    }
    private fun getScanCount():Int {
        // Throws if `scans` or `currentLocation` is null; only scans at the current location are
        // counted.
        return scans!!.count { scan ->
            scan.location == currentLocation!!.locationNr
        }
    }
    private fun getScanQuantitySum():Double{
        return scans!!.filter { scan -> scan.location == currentLocation!!.locationNr }
            .sumOf { it.quantity }
    }
    private fun getMaxShelf():String{
        // Shelves are compared as strings, so "3" beats "12": with shelves "3" and "12", `largest`
        // ends as "3". If no scan matches the location, "0" is returned.
        var largest = "0"
        scans!!.forEach { scan ->
            if(scan.shelf > largest){
                // The location test sits inside the comparison, so a shelf from another location
                // never becomes `largest`.
                if(scan.location == currentLocation!!.locationNr)largest = scan.shelf

            }
        }
        return largest
    }

    private fun refreshScans() {
        if (!::scansAdapter.isInitialized) return  // Prevent calling submitList before setup

        // A null shared list renders as empty.
        val baseList = scans ?: mutableListOf()

        val filtered = if (searchQuery.isBlank()) {
            baseList
        } else {
            // Matches on shelf or on the quantity's text form, case-insensitively; quantity 2.0
            // becomes "2.0", so the query "2.0" matches it.
            baseList.filter { scan ->
                scan.shelf.contains(searchQuery, ignoreCase = true) ||
                        scan.quantity.toString().contains(searchQuery, ignoreCase = true)
            }
        }

        // The adapter gets copies, so the scan handed to the delete and edit callbacks isn't the
        // list's own object; the handlers therefore find the original by id, location and scan_nr.
        scansAdapter.submitList(filtered.map { it.copy() })
    }
    private fun handleDeleteScan(scan: Scan) {
        // A null list yields -1, so nothing is removed.
        val index = scans?.indexOfFirst { listScan ->
            listScan.id == scan.id &&
                    listScan.location == scan.location &&
                    listScan.scan_nr == scan.scan_nr
        } ?: -1

        if (index >= 0) {
            scans?.removeAt(index)
            if (loggedInUser != null && currentLocation != null) {
                // The cache entry is removed by the same position as in `scans`, so both must stay
                // in the same order.
                scanCacheManager.removeScan(index, loggedInUser!!.fullname, currentLocation!!.locationNr)
            }
            refreshScans()
        }
    }

    private fun handleEditScan(scan: Scan){
        val originalScan = scans?.firstOrNull { listScan ->
            listScan.id == scan.id &&
                    listScan.location == scan.location &&
                    listScan.scan_nr == scan.scan_nr
        } ?: return // No matching scan

        // `view` is null once the view is destroyed; the edit is then dropped.
        val rootView = view ?: return // Fragment's root view
        showPopupWindowEditQuantity(rootView, originalScan)

    }

    private fun showPopupWindowEditQuantity(view: View, scan: Scan) {
        val inflater = LayoutInflater.from(requireContext())

        // Inflate your custom popup layout
        val popupView = inflater.inflate(R.layout.popup_edit_quantity, null)

        val quantityEditText = popupView.findViewById<EditText>(R.id.quantityEditText)
        val buttonPatvirtinti = popupView.findViewById<Button>(R.id.button_patvirtinti)

        val width = LinearLayout.LayoutParams.WRAP_CONTENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        val focusable = true

        val popupWindow = PopupWindow(popupView, width, height, focusable)

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
        // Posted so the text, focus and keyboard request run after the popup's view is attached.
        popupView.post {
            quantityEditText.setText(scan.quantity.toString())

            quantityEditText.requestFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(quantityEditText, InputMethodManager.SHOW_IMPLICIT) // Show keyboard
        }


        buttonPatvirtinti.setOnClickListener {
            // Text that isn't a number leaves the popup open without a message; "2,5" yields null
            // because only a dot separator parses.
            val newQuantity = quantityEditText.text.toString().toDoubleOrNull() ?: return@setOnClickListener
            Toast.makeText(requireContext(), "Kiekis atnaujintas sekmingai!", Toast.LENGTH_LONG).show()
            // Find the index of the scan to update
            scans!!.forEachIndexed { index, item ->
                if (item == scan) {
                    // The shared object is changed in place, then written to the cache at its
                    // index in `scans`.
                    item.quantity = newQuantity
                    if (loggedInUser != null && currentLocation != null) {
                        scanCacheManager.updateScan(index, item, loggedInUser!!.fullname, currentLocation!!.locationNr)
                    }
                    refreshScans()
                }
            }

            popupWindow.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Ensure the latest scans are cached before destroying the view
        if (loggedInUser != null && currentLocation != null && scans != null) {
            // Writes the full list again, so any scans changed since `onPause` are still saved.
            scanCacheManager.saveScans(scans!!, loggedInUser!!.fullname, currentLocation!!.locationNr)
        }

        if (::scansRecyclerView.isInitialized) {
            // Detaching the adapter lets the RecyclerView drop its reference to it when the view
            // goes away.
            scansRecyclerView.adapter = null
        }
    }

    //Sustabdžius fragmentą, išsaugoti esamus skenavimus
    override fun onPause() {
        super.onPause()
        if (loggedInUser != null && currentLocation != null && scans != null) {
            scanCacheManager.saveScans(scans!!, loggedInUser!!.fullname, currentLocation!!.locationNr)
        }
    }

    //Atkurti žmogaus paskutinius atliktus skenavimus
    fun loadScansFromCache() {
        // Loading requires both a user and a location, although `loadScans` itself takes no
        // arguments.
        if (loggedInUser != null && currentLocation != null) {
            val cachedScans = scanCacheManager.loadScans()

            if (cachedScans != null && cachedScans.isNotEmpty()) {
                cachedScans.forEach { cachedScan ->
                    // Prevent duplicate scans by checking barcode, location, shelf and scan number
                    val isDuplicate = scans?.any { it.barcode == cachedScan.barcode && it.location == cachedScan.location &&  it.shelf == cachedScan.shelf && it.scan_nr == cachedScan.scan_nr} ?: false
                    if (!isDuplicate) {
                        // If `scans` is null, cached scans are not added anywhere.
                        scans?.add(cachedScan) // Add cached scan to the global scan list
                    }
                }
            }
        }
        // Runs even when nothing was loaded; before the adapter exists it returns early.
        refreshScans()
    }

}
