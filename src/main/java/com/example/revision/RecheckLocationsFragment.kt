/*
 * Shows the worker's recheck scans in a list, lets a barcode be typed or scanned into a field and
 * posts it, and offers to create or look up a nomenclature when the post fails. On view creation
 * and on each refresh, the scans are fetched through Database into the shared scansRecheck list,
 * which loadLocations then hands to RecheckLocationAdapter. Two shared flags, deleteLastNumber and
 * deleteZeros, are toggled from the options menu and decide how the entered barcode is trimmed
 * before posting. A failed post opens a confirm popup whose buttons lead to a creation form or to
 * the nomenclatures screen. A selectedNomenclature present on entry is posted at once as if Enter
 * were pressed, and most views are wired only after the first fetch succeeds.
 */
package com.example.revision

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.revision.ui.adapter.RecheckLocationAdapter
import unnamed.Database

class RecheckLocationsFragment: Fragment() {

    private lateinit var locationsRecyclerView: RecyclerView
    private lateinit var recheckLocationAdapter: RecheckLocationAdapter
    /**
     * Set while the confirm popup is shown and cleared by each of its three buttons.
     */
    private var isPopupActive = false
    val database = Database()
    /**
     * Bound to the main looper in onCreate, so the delayed refresh posted by onRefresh runs on the
     * UI thread; onDestroy drops any refresh still pending.
     */
    private lateinit var handler: Handler
    /**
     * Assigned only inside the first successful fetch in onViewCreated, which is why onDestroyView
     * checks isInitialized before touching it.
     */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler(Looper.getMainLooper())
        // Required for onCreateOptionsMenu and the other menu callbacks below to be called at all.
        setHasOptionsMenu(true)
    }



    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_scan_recheck, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Deprecated("Deprecated in Java")
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Runs each time the menu is about to show, so the colors follow the current flags; titles
        // are not reset here, only in onOptionsItemSelected.
        updateMenuItemsColor(menu)
    }

    /**
     * Green marks an option that is on, red one that is off; an item missing from the menu is
     * skipped through the safe calls.
     */
    private fun updateMenuItemsColor(menu: Menu) {
        val deleteLastNrItem = menu.findItem(R.id.action_delete_last_nr)
        val deleteZerosItem = menu.findItem(R.id.action_delete_zeros)

        deleteLastNrItem?.let {
            val color = if (deleteLastNumber) {
                ContextCompat.getColor(requireContext(), R.color.menuitem_green)
            } else {
                ContextCompat.getColor(requireContext(), R.color.menuitem_red)
            }
            setMenuItemTextColor(it, color)
        }

        deleteZerosItem?.let {
            val color = if (deleteZeros) {
                ContextCompat.getColor(requireContext(), R.color.menuitem_green)
            } else {
                ContextCompat.getColor(requireContext(), R.color.menuitem_red)
            }
            setMenuItemTextColor(it, color)
        }
    }

    private fun setMenuItemTextColor(item: MenuItem, color: Int) {
        // The span runs from 0 to the title's length, so the whole label takes the color.
        val spannableString = SpannableString(item.title)
        spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        item.title = spannableString

        // Set icon color
        item.icon?.let { icon ->
            val wrappedIcon = DrawableCompat.wrap(icon.mutate())
            DrawableCompat.setTint(wrappedIcon, color)
            item.icon = wrappedIcon
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each toggle flips its shared flag, swaps the title between the on and off labels and
        // recolors the item; returning true marks the selection as handled.
        return when (item.itemId) {
            R.id.action_delete_last_nr -> {
                deleteLastNumber = !deleteLastNumber
                item.title = if (deleteLastNumber) "Išjungti pask. nr. naik." else "Įjungti pask. nr. naik."
                val color = if (deleteLastNumber) {
                    ContextCompat.getColor(requireContext(), R.color.menuitem_green)
                } else {
                    ContextCompat.getColor(requireContext(), R.color.menuitem_red)
                }
                setMenuItemTextColor(item, color)
                true
            }
            R.id.action_delete_zeros -> {
                deleteZeros = !deleteZeros
                item.title = if (deleteZeros) "Išjungti nulių naik." else "Įjungti nulių naik."
                val color = if (deleteZeros) {
                    ContextCompat.getColor(requireContext(), R.color.menuitem_green)
                } else {
                    ContextCompat.getColor(requireContext(), R.color.menuitem_red)
                }
                setMenuItemTextColor(item, color)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener {
            onRefresh()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recheck_locations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // scansRecheck must be non-null here or !! throws; it is emptied before any fetch and
        // stays empty if there is no internet or the fetch fails.
        scansRecheck!!.clear()
        val hasInternet: Boolean? = context?.let { database.isInternetAvailable(it) }
        if (hasInternet == true){
            Thread.sleep(300)
            database.fetchWorkerRechecks(
                {  scans ->
                    if (!isAdded) return@fetchWorkerRechecks
                    // On success the fetched scans replace the shared list; the isAdded check
                    // above stops the setup if the fragment was detached before the answer came.
                    scansRecheck = scans.toMutableList()
                    swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
                    setupSwipeRefresh()
                    // Initialize RecyclerView
                    currentShelf = "1"
                    // Together with currentShelf above, this resets the shared location state to
                    // the same starting point that onRefresh uses.
                    currentRecheckLocation = null
                    locationsRecyclerView = view.findViewById(R.id.recycler_locations)
                    // The adapter gets two callbacks: the first puts focus back on the barcode
                    // field, the second ignores its three arguments and reloads the list from
                    // scansRecheck.
                    recheckLocationAdapter = RecheckLocationAdapter({
                        view.findViewById<EditText>(R.id.editTextLocation).requestFocus()
                    }, { _, _, _ ->
                        loadLocations()
                    })
                    locationsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
                    locationsRecyclerView.adapter = recheckLocationAdapter

                    // Initial load
                    loadLocations()

                    val editRecheck = view.findViewById<EditText>(R.id.editTextLocation)

                    editRecheck.requestFocus()
                    editRecheck.imeOptions = EditorInfo.IME_ACTION_DONE
                    // Reacts to the keyboard's Done action or an Enter key-down; any other event
                    // returns false, leaving it to the default handling.
                    editRecheck.setOnEditorActionListener { _, actionId, event ->
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                            // Post the scanned barcode
                            var barcodeValue: String
                            // With only deleteLastNumber on, "4770001" becomes "477000"; an empty
                            // field stays empty, since dropLast on an empty string returns an
                            // empty string.
                            if (deleteLastNumber) {
                                barcodeValue = editRecheck.text.toString().dropLast(1)
                            } else {
                                barcodeValue = editRecheck.text.toString()
                            }
                            if (deleteZeros) {
                                // With only deleteZeros on, "000" becomes an empty string, because
                                // the regex removes every leading zero.
                                barcodeValue = barcodeValue.replaceFirst(Regex("^0+"), "")
                            }
                            // The field is rewritten only when an option may have changed the
                            // value, and the cursor is kept at its end.
                            if (deleteLastNumber || deleteZeros) {
                                editRecheck.setText(barcodeValue)
                                editRecheck.setSelection(barcodeValue.length)
                            }
                            // This reads the field back rather than using barcodeValue, so when
                            // either option is on, the trimmed text set above is what gets posted.
                            // For example, "00123457" with both options on becomes "0012345", then
                            // "12345".
                            // The callbacks come on an OkHttp thread, so the UI work is posted.
                            database.postRecheckScanIds(editRecheck.text.toString(),
                                { view.post {
                                    // The flagged scans are fetched again, as a swipe does.
                                    onRefresh()
                                    editRecheck.text.clear()
                                } },
                                {
                                    // On failure the field is not cleared, so its current text
                                    // becomes the barcode shown in the confirm popup.
                                    view.post { showPopupWindow(view, editRecheck.text.toString()) }
                                }
                            )

                            true
                        } else {
                            false
                        }
                    }
                    // The field is emptied first; a nomenclature picked or created elsewhere then
                    // fills it and is posted at once.
                    editRecheck.setText("")
                    if (selectedNomenclature != null){
                        editRecheck.setText(selectedNomenclature!!.barcode)
                        // Cleared before the synthetic key press so a later view creation does not
                        // post the same barcode again.
                        selectedNomenclature = null
                        // A synthetic Enter press, down then up, is dispatched to the field so the
                        // barcode can pass through the editor listener above, with the same
                        // trimming and posting as a typed one.
                        editRecheck.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                        editRecheck.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                    }
                }, { error -> context?.let { Toast.makeText(it, error, Toast.LENGTH_SHORT).show() } })
        }

        else {
            // Without internet only this toast appears; the list, adapter and swipe listener are
            // left unset.
            Toast.makeText(context, "Nera interneto", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Linear search of the shared nomenclatures list that returns the first entry whose barcode
     * equals the argument, or null; nomenclatures must be non-null or !! throws.
     */
    fun findNomenclature(barcode: String): Nomenclature? {
        for (nomenclature in nomenclatures!!) {
            if (barcode == nomenclature.barcode) {
                return nomenclature
            }
        }
        return null
    }

    /**
     * Form for creating a nomenclature for a barcode whose post failed. Enter moves focus from
     * barcode to code, to name, to measure, and Enter in measure confirms; each listener returns
     * false when the action carries no key event.
     */
    private fun showPopupWindowCreateNomenclature(view: View, barcode: String) {


        val inflater: LayoutInflater = LayoutInflater.from(requireContext())
        val popupView: View = inflater.inflate(R.layout.popup_new_nomenclature, null)

        val barcodeEditText: EditText = popupView.findViewById(R.id.barcodeEditText)
        val codeEditText: EditText = popupView.findViewById(R.id.codeEditText)
        val buttonPatvirtinti: Button = popupView.findViewById(R.id.popupButton)
        val measureEditText: EditText = popupView.findViewById(R.id.measureEditText)
        val nameEditText: EditText = popupView.findViewById(R.id.nameEditText)

        // The last argument makes the popup focusable, so its fields can take keyboard input.
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)



        // Measure starts as "Vnt." and can be edited before confirming.
        measureEditText.setText("Vnt.")

        barcodeEditText.setOnEditorActionListener { _, _, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                codeEditText.requestFocus()
                true
            } else {
                false
            }
        }
        codeEditText.setOnEditorActionListener { _, _, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                nameEditText.requestFocus()
                true
            } else {
                false
            }

        }
        measureEditText.setOnEditorActionListener { _, _, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                buttonPatvirtinti.performClick()
                true
            } else {
                false
            }
        }
        nameEditText.setOnEditorActionListener { _, _, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                measureEditText.requestFocus()
                true
            } else {
                false
            }
        }

        popupView.post {
            // Set the text after the view is attached to the window
            barcodeEditText.setText(barcode)

            // Move the cursor to the code field
            codeEditText.requestFocus()

            // Ensure the keyboard appears
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(codeEditText, InputMethodManager.SHOW_IMPLICIT)
        }


        // Builds the nomenclature from the fields with an empty group and unknown set to true,
        // adds it to newnomenclatures (skipped if that list is null) and posts through Database;
        // both result toasts go through view.post.
        buttonPatvirtinti.setOnClickListener {
            val nomenclature = Nomenclature(
                barcode = barcode,
                code = codeEditText.text.toString(),
                group = "",
                measure = measureEditText.text.toString(),
                name = nameEditText.text.toString(),
                unknown = true
            )

            newnomenclatures?.add(nomenclature)

            selectedNomenclature = nomenclature

            database.postNomenclatures({
                view.post { Toast.makeText(requireContext(), "Nomenklatūra išsaugota: " + nomenclature.name, Toast.LENGTH_SHORT).show() }
            }, {
                view.post { Toast.makeText(requireContext(), "Klaida išsaugant nomenklatūrą.", Toast.LENGTH_SHORT).show() }
            })
            selectedNomenclature = null
            // The popup closes right away, before the post answers.
            popupWindow.dismiss()
        }
    }
    /**
     * Full-screen confirm popup shown after a failed barcode post: it plays a sound, appends the
     * barcode to the question text and offers three choices.
     */
    fun showPopupWindow(view: View, barcode: String) {
        val inflater: LayoutInflater = LayoutInflater.from(requireContext())
        val popupView: View = inflater.inflate(R.layout.popup_confirm, null)

        popupView.isFocusableInTouchMode = true
        popupView.requestFocus()

        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        isPopupActive = true



        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)

        val mpAtpazinta = MediaPlayer.create(requireContext(), R.raw.errorv3)

        mpAtpazinta.stop()
        mpAtpazinta.prepare()
        // The player releases itself through this listener once the sound has played.
        mpAtpazinta.setOnCompletionListener { it.release() }
        mpAtpazinta.start()


        val buttonTaip: Button = popupView.findViewById(R.id.buttonTaip)
        val buttonNe: Button = popupView.findViewById(R.id.buttonNe)
        val buttonAtsaukti: Button = popupView.findViewById(R.id.buttonAtsaukti)
        val textView: TextView = popupView.findViewById(R.id.textViewQuestion5)
        // A question text "Q" and barcode "123" give "Q \n Barkodas:123", with a line break
        // between the two parts.
        textView.text = textView.text.toString() + " \n " + "Barkodas" + ":" + barcode

        // Opens the creation form for the same barcode, then closes this popup.
        buttonTaip.setOnClickListener {
            showPopupWindowCreateNomenclature(view, barcode)
            popupWindow.dismiss()
            isPopupActive = false
        }

        // Hands the barcode to the nomenclatures screen through nomenclatureSearch before
        // navigating there.
        buttonNe.setOnClickListener {
            popupWindow.dismiss()
            nomenclatureSearch = barcode
            isPopupActive = false
            val navController = view.findNavController()
            navController.navigate(R.id.action_recheckLocationsFragment_to_nomenclaturesFragment)
        }

        buttonAtsaukti.setOnClickListener {
            popupWindow.dismiss()
            isPopupActive = false
        }
    }

    /**
     * Internet is checked immediately, the shared location state and list are reset at once, and
     * the fetch starts 1000 ms later on the main handler. On a fetch error scansRecheck stays
     * empty while the adapter keeps the list it was last given.
     */
    fun onRefresh() {
        val hasInternet: Boolean? = context?.let { database.isInternetAvailable(it) }
        currentShelf = "1"
        currentRecheckLocation = null
        scansRecheck!!.clear()

        handler.postDelayed({
            // Re-fetch the data
            if (hasInternet == true) {
                database.fetchWorkerRechecks({ scans ->
                    scansRecheck = scans.toMutableList()
                    loadLocations()
                }, { error -> context?.let { Toast.makeText(it, error, Toast.LENGTH_SHORT).show() } })
            } else {
                Toast.makeText(context, "Nera interneto", Toast.LENGTH_SHORT).show()
            }

            // Stops the spinner when the fetch starts, not when it answers; swipeRefreshLayout
            // must be initialized, which holds when onRefresh follows the first successful fetch.
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }

    fun loadLocations() {
        // Does nothing until the adapter exists or while scansRecheck is null; toList hands the
        // adapter a separate copy, so a later clear of scansRecheck does not change what it holds.
        if (::recheckLocationAdapter.isInitialized) {
            scansRecheck?.let {
                recheckLocationAdapter.submitList(it.toList())
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message, including a delayed refresh.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both guards are needed because these fields are set only after a successful first fetch;
        // clearing them leaves the old views without references to this fragment's adapter and
        // refresh lambda.
        if(::locationsRecyclerView.isInitialized) {
            locationsRecyclerView.adapter = null
        }
        if (::swipeRefreshLayout.isInitialized) {
            swipeRefreshLayout.setOnRefreshListener(null)
        }

    }

}
