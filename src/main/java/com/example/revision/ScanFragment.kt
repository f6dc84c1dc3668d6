/*
 * Runs the scanning screen. The barcode field looks up an item in the in-memory nomenclatures
 * list. The quantity field, or a fixed per-scan quantity, turns that item into a Scan, which
 * addItem appends to the shared scans list and the scan cache. The list below shows the current
 * location's scans, newest first. Entry moves from barcode to quantity and back to barcode through
 * editor listeners that post their focus moves with short delays; the listeners are kept in fields
 * so onResume, toggleExpanded and rebindListeners can clear and reinstall them. Shelf and
 * fixed-quantity counters, two menu toggles and several popups round out the screen, and
 * sendScans, serialized by sendScansMutex, pushes scans to the server. Much of the state, such as
 * scans, currentLocation, loggedInUser, fixedQuantity and currentShelf, lives outside the class
 * and is shared with the top-level helpers at the end.
 */
package com.example.revision

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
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
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.revision.ui.adapter.ScanDetailAdapter

import java.io.File
import java.time.LocalDateTime
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import unnamed.Database

class ScanFragment : Fragment() {
    /**
     * Each fragment instance makes its own Database. It serves the connectivity check, image
     * counting, and the scan, location, worker-time and nomenclature posts used below.
     */
    val database: Database = Database()
    /**
     * True while the list fills the screen and the input controls are gone. toggleExpanded flips
     * it, and onResume skips reinstalling the listeners while it is set.
     */
    private var isExpanded = false
    /**
     * Item resolved for the barcode being entered. The barcode listener resets it to null and then
     * fills it from getNomenclatureOffline. addItem builds the Scan from it and clears it, or
     * shows an error toast if it is still null.
     */
    var nomenclature: Nomenclature? = null
    /**
     * Both are assigned only when the calculator popup opens, so the camera callback, which shows
     * loadingSpinner, relies on the photo having been started from that popup.
     */
    internal lateinit var loadingSpinner: ProgressBar
    internal lateinit var calcEditText: EditText
    /**
     * Set just before the camera is launched and read by the cameraLauncher callback, which passes
     * it to countObjectsFromImage.
     */
    private lateinit var photoFile: File
    private lateinit var cameraLauncher: ActivityResultLauncher<Uri>
    /**
     * Set when the barcode listener starts moving focus to quantity. While it is set, the barcode
     * field is kept unfocusable so the delayed hand-off is not taken back. It is cleared in the
     * last posted step, or at once when a fixed quantity adds the scan.
     */
    private var isMovingFocusToQuantity = false
    private lateinit var scanDetailAdapter: ScanDetailAdapter
    private lateinit var scansRecyclerView: RecyclerView
    /**
     * Current editor and focus listeners. They are kept so each setup method can detach the
     * previous one before installing a new one, and so onDestroyView can drop them.
     */
    private var barcodeEditorActionListener: TextView.OnEditorActionListener? = null
    private var quantityEditorActionListener: TextView.OnEditorActionListener? = null
    private var quantityFocusChangeListener: View.OnFocusChangeListener? = null
    /**
     * True while the unknown-barcode popup is open. It filters only hardware Enter key events in
     * the barcode and quantity listeners; an IME done action still gets through.
     */
    private var isPopupActive = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the menu callbacks below are called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scan, container, false)
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_scans, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Deprecated("Deprecated in Java")
    override fun onPrepareOptionsMenu(menu: Menu) {
        // This runs before each display of the menu, so the colours always match the current
        // deleteLastNumber and deleteZeros values, including after the fragment is recreated.
        super.onPrepareOptionsMenu(menu)

        // Update the colors of menu items
        updateMenuItemsColor(menu)
    }

    /**
     * The end-location item is always red. Each toggle item is green when its flag is on and red
     * when it is off.
     */
    private fun updateMenuItemsColor(menu: Menu) {
        // Update the color of the end_location menu item
        menu.findItem(R.id.action_end_location)?.let {
            val redColor = ContextCompat.getColor(requireContext(), R.color.menuitem_red)
            setMenuItemTextColor(it, redColor)
        }

        // Update the color of the delete_last_nr menu item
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

    /**
     * Colours both the title and the icon. The title becomes a SpannableString with one span over
     * its full length. The icon is mutated before tinting so the tint does not spread to other
     * users of the same drawable.
     */
    private fun setMenuItemTextColor(item: MenuItem, color: Int) {
        // Apply color to the text title
        val spannableTitle = SpannableString(item.title)
        spannableTitle.setSpan(ForegroundColorSpan(color), 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        item.title = spannableTitle

        // Apply color to the icon
        val icon = item.icon
        icon?.let {
            val wrappedIcon = DrawableCompat.wrap(it.mutate())
            DrawableCompat.setTint(wrappedIcon, color)
            item.icon = wrappedIcon
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true so the event stops here, and other ids go to the
        // superclass. Closing the location is offered only when the connectivity check returns
        // true. A null context gives null here, which counts as offline and shows the toast
        // instead.
        return when (item.itemId) {
            R.id.action_end_location -> {
                val isInternetAvailable = context?.let { database.isInternetAvailable(it) }
                if (isInternetAvailable == true) {
                    showPopupWindowClose(requireView())
                } else {
                    ScanFragmentNoInternetToast(this).run()
                }
                true
            }
            R.id.action_allScans -> {
                findNavController().navigate(R.id.action_scanDemo_to_scanMain)
                true
            }
            R.id.action_delete_last_nr -> {
                // The barcode listener reads this flag on its next confirm. While it is on, the
                // last character of the typed barcode is dropped before the lookup.
                deleteLastNumber = !deleteLastNumber
                if (deleteLastNumber) { item.title = "Išjungti pask. nr. naik." } else { item.title = "Įjungti pask. nr. naik." }
                val color = if (deleteLastNumber) {
                    ContextCompat.getColor(requireContext(), R.color.menuitem_green)
                } else {
                    ContextCompat.getColor(requireContext(), R.color.menuitem_red)
                }
                setMenuItemTextColor(item, color)
                true
            }
            R.id.action_delete_zeros -> {
                // While this flag is on, the barcode listener strips all leading zeros before the
                // lookup, so 000123 is looked up as 123.
                deleteZeros = !deleteZeros
                if (deleteZeros) { item.title = "Išjungti nulių naik." } else { item.title = "Įjungti nulių naik." }
                    val color = if (deleteZeros) {
                        ContextCompat.getColor(requireContext(), R.color.menuitem_green)
                    } else {
                        ContextCompat.getColor(requireContext(), R.color.menuitem_red)
                    }
                    setMenuItemTextColor(item, color)
                    true
                }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before any scan is added, because addItem, handleScanDelete and the quantity
        // editor all write through it.
        scanCacheManager = ScanCacheManager(requireContext())
        // The view already exists here, so setupInfo finds the three counter labels.
        setupInfo()

        // The TakePicture contract writes to the Uri passed to launch and reports whether a
        // picture was saved. Only on success is the spinner shown and photoFile handed to
        // countObjectsFromImage.
        cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                loadingSpinner.visibility = View.VISIBLE
                database.countObjectsFromImage(photoFile, ScanFragmentCountUpdater(this), ScanFragmentErrorHandler(this))
            }
        }

        // nomenclatureSearch is cleared on each view creation. The unknown-barcode popup sets it
        // again just before it navigates to the search screen.
        nomenclatureSearch = ""

        (activity as AppCompatActivity).supportActionBar?.title = loggedInUser!!.firstname + "-" + currentLocation!!.locationNr

        // Reference to UI elements
        val inputBarcode: EditText = view.findViewById(R.id.input_barcode)
        val inputQuantity: EditText = view.findViewById(R.id.input_quantity)
        scansRecyclerView = view.findViewById(R.id.recycler_scans)

        // A click on a list item opens the quantity editor for that scan. Focus then returns after
        // 300 ms: to the quantity field if a barcode is already typed, otherwise to the barcode
        // field.
        scanDetailAdapter = ScanDetailAdapter(
            onItemClick = { scan ->
                handleScanItemClick(scan)
                if (inputBarcode.text.toString() != "") {
                    inputQuantity.postDelayed({ inputQuantity.requestFocus() }, 300)
                } else {
                    inputBarcode.postDelayed({ inputBarcode.requestFocus() }, 300)
                }
            },
            onDeleteClick = { scan -> handleScanDelete(scan) }
        )
        scansRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        scansRecyclerView.adapter = scanDetailAdapter

        // Load scans
        refreshScanList()

        // Reference to other UI elements
        val pavadinimas: TextView = view.findViewById(R.id.label_pavadinimas)
        val measure: TextView = view.findViewById(R.id.label_measure)
        val calculatorIcon: ImageView = view.findViewById(R.id.icon_calculator)

        calculatorIcon.setOnClickListener {
            showCalculatorPopup(ScanFragmentCalcResultHandler(inputQuantity))
        }

        // Both listeners are installed here and reinstalled in onResume and after toggleExpanded.
        // Each setup method touches only its own field's listeners.
        setupBarcodeListener(inputBarcode, inputQuantity, pavadinimas, measure, view)
        setupQuantityListener(inputBarcode, inputQuantity, pavadinimas, measure, view)

        // If quantity is fixed, register the selected item right away.
        if (selectedNomenclature != null) {
            // Handles a selection that is pending when the view is created. With a fixed quantity,
            // the item is added at once with that quantity and the selection is cleared. Otherwise
            // the barcode, name and measure are filled in and focus moves to quantity;
            // selectedNomenclature stays set until addItem clears it.
            if (fixedQuantity != 0) {
                nomenclature = selectedNomenclature
                addItem(fixedQuantity.toDouble())
                selectedNomenclature = null
            } else {
                nomenclature = selectedNomenclature
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(inputBarcode.windowToken, 0)
                inputBarcode.clearFocus()
                inputBarcode.setText(selectedNomenclature!!.barcode.toString())
                pavadinimas.text = nomenclature!!.name
                measure.text = nomenclature!!.measure

                // Posted rather than run directly, so the focus move happens on a later
                // main-thread turn, after the text and labels set above.
                inputQuantity.postDelayed({
                    inputBarcode.clearFocus()
                    inputQuantity.requestFocus()
                    inputQuantity.setSelection(0)
                }, 50)
            }
        } else {
            // With no pending selection, the barcode field takes focus after 300 ms and the
            // keyboard is requested.
            inputBarcode.postDelayed({
                inputBarcode.requestFocus()
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(inputQuantity, InputMethodManager.SHOW_IMPLICIT)
            }, 300)
        }

        // Button references
        val btnPlus: Button = view.findViewById(R.id.btn_plus)
        val btnMinus: Button = view.findViewById(R.id.btn_minus)
        val tvNumber: TextView = view.findViewById(R.id.tv_number)
        // tvNumber shows and edits currentShelf, which is a string and may hold non-digits. The
        // plus and minus buttons change it only when it parses as an integer.
        tvNumber.text = currentShelf

        // Ensure Enter works as "done"
        tvNumber.imeOptions = EditorInfo.IME_ACTION_DONE
        // The shelf label becomes focusable only when tapped, and confirming turns focusability
        // off again, so it takes focus only after a tap.
        tvNumber.setOnClickListener {
            tvNumber.isFocusable = true
            tvNumber.isFocusableInTouchMode = true
            tvNumber.requestFocus()
        }
        // Enter/IME-based confirmation
        tvNumber.setOnEditorActionListener { _, actionId, event ->
            val isDone = actionId == EditorInfo.IME_ACTION_DONE
                    || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)

            // Every branch stores the typed text as currentShelf, but the branch is chosen from
            // the value currentShelf held before this edit. Only the non-negative branch refocuses
            // the barcode field and sends pending scans, or shows a toast when there are none.
            if (isDone) {
                tvNumber.isFocusable = false
                val shelfNumber = currentShelf.toIntOrNull()
                if (shelfNumber != null && shelfNumber < 0) {
                    currentShelf = tvNumber.text.toString()
                } else if (shelfNumber != null && shelfNumber >= 0) {
                    currentShelf = tvNumber.text.toString()
                    inputBarcode.postDelayed({
                        inputBarcode.requestFocus()
                    }, 400)

                    if(scans!!.isNotEmpty()) {
                        viewLifecycleOwner.lifecycleScope.launch { ScanFragmentSendScans(this@ScanFragment, view).run() }
                    } else {
                        Toast.makeText(context, "Nera skanu siuntimui i serveri", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    currentShelf = tvNumber.text.toString()
                }
                true
            } else {
                false
            }
        }

        // For a numeric shelf, plus increments it, so "4" becomes "5", and sends pending scans
        // through ScanFragmentSendScans. A non-numeric shelf keeps its value, the scans go through
        // ScanFragmentSendScansNoDiacritics instead, and the handler returns before the label is
        // rewritten.
        btnPlus.setOnClickListener {
            val shelfNumber = currentShelf.toIntOrNull()
            if (shelfNumber != null) {
                currentShelf = (shelfNumber + 1).toString()
                if(scans!!.isNotEmpty()) {
                    viewLifecycleOwner.lifecycleScope.launch { ScanFragmentSendScans(this@ScanFragment, view).run() }
                } else {
                    Toast.makeText(context, "Nėra skanų siuntimui į serverį.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, "Lentyna turi būti tik skaičiai", Toast.LENGTH_SHORT).show()
                if(scans!!.isNotEmpty()) {
                    viewLifecycleOwner.lifecycleScope.launch { ScanFragmentSendScansNoDiacritics(this@ScanFragment, view).run() }
                } else {
                    Toast.makeText(context, "Nėra skanų siuntimui į serverį.", Toast.LENGTH_SHORT).show()
                }
                return@setOnClickListener
            }
            tvNumber.text = currentShelf

        }

        // Minus acts only above 1. At "1" nothing changes and nothing is sent; at "5" the shelf
        // becomes "4" and pending scans are sent. A non-numeric shelf keeps its value, but the
        // scans are still sent.
        btnMinus.setOnClickListener {
            val shelfNumber = currentShelf.toIntOrNull()
            if (shelfNumber != null) {
                if (shelfNumber > 1) {
                    currentShelf = (shelfNumber - 1).toString()
                    if(scans!!.isNotEmpty()) {
                        viewLifecycleOwner.lifecycleScope.launch { ScanFragmentSendScans(this@ScanFragment, view).run() }
                    } else {
                        Toast.makeText(context, "Nėra skanų siuntimui į serverį.", Toast.LENGTH_SHORT).show()
                    }

                    tvNumber.text = currentShelf

                }
            } else {
                Toast.makeText(context, "Lentyna turi būti tik skaičiai", Toast.LENGTH_SHORT).show()
                if(scans!!.isNotEmpty()) {
                    viewLifecycleOwner.lifecycleScope.launch { ScanFragmentSendScans(this@ScanFragment, view).run() }
                } else {
                    Toast.makeText(context, "Nėra skanų siuntimui į serverį.", Toast.LENGTH_SHORT).show()
                }
                return@setOnClickListener
            }
        }

        val btnPlus1: Button = view.findViewById(R.id.btn_plus1)
        val btnMinus1: Button = view.findViewById(R.id.btn_minus1)
        val tvNumber1: TextView = view.findViewById(R.id.tv_number1)
        // tvNumber1 mirrors fixedQuantity. A non-zero value means every scan uses that quantity:
        // the quantity field is filled in and disabled, the calculator is disabled, and focus
        // stays on the barcode field.
        tvNumber1.text = fixedQuantity.toString()

        if(fixedQuantity != 0) {
            inputQuantity.setText(fixedQuantity.toString())
            inputQuantity.isEnabled = false
            calculatorIcon.isEnabled = false
            inputBarcode.postDelayed({
                inputBarcode.requestFocus()
                inputBarcode.setSelection(inputBarcode.text.length)
            }, 400)
        }

        tvNumber1.setOnClickListener {
            tvNumber1.isFocusable = true
            tvNumber1.isFocusableInTouchMode = true
            tvNumber1.requestFocus()
        }
        // Ensure Enter works as "done"
        tvNumber1.imeOptions = EditorInfo.IME_ACTION_DONE

        // Attaches ScanFragmentFixedQuantityListener to tvNumber1, together with the views it
        // needs to update.
        quantityEditorActionListenerSetup(tvNumber1, inputQuantity, calculatorIcon, inputBarcode)

        // Each plus raises fixedQuantity by one, with no upper bound. Going from 0 to 1 switches
        // into fixed-quantity mode and locks the quantity field at 1.
        btnPlus1.setOnClickListener {
            fixedQuantity = fixedQuantity + 1
            tvNumber1.text = fixedQuantity.toString()
            if (fixedQuantity > 0) {
                inputQuantity.setText(fixedQuantity.toString())
                inputQuantity.isEnabled = false
                calculatorIcon.isEnabled = false
                inputBarcode.postDelayed({
                    inputBarcode.requestFocus()
                }, 100)
            }
        }
        // Minus never goes below 0. Reaching 0 clears and re-enables the quantity field and the
        // calculator; any value still above 0 is written into the quantity field.
        btnMinus1.setOnClickListener {
            if (fixedQuantity != 0) {
                fixedQuantity = fixedQuantity - 1
                tvNumber1.text = fixedQuantity.toString()
                if (fixedQuantity == 0) {
                    inputQuantity.text.clear()
                    inputQuantity.isEnabled = true
                    calculatorIcon.isEnabled = true
                    inputBarcode.postDelayed({
                        inputBarcode.requestFocus()
                    }, 400)
                }
                if (fixedQuantity != 0 && fixedQuantity > 0) {

                    inputQuantity.setText(fixedQuantity.toString())
                    inputBarcode.postDelayed({
                        inputBarcode.requestFocus()
                    }, 400)
                }
            }
        }

        val buttonSearch: ImageButton = view.findViewById(R.id.button_search)
        // Opens the nomenclature search. If selectedNomenclature is set when this view is created
        // again, the block above picks it up.
        buttonSearch.setOnClickListener {
            findNavController().navigate(R.id.action_scanDemo_to_nomenclaturesFragment)
        }

        val label1: TextView = view.findViewById(R.id.tv_label1)
        val label2: TextView = view.findViewById(R.id.tv_label2)
        val label3: TextView = view.findViewById(R.id.tv_label3)

        // Tapping any of the three counter labels switches between the scanning layout and the
        // full-screen list.
        val toggleExpandedListener = View.OnClickListener {
            toggleExpanded(inputBarcode, inputQuantity, pavadinimas, measure, calculatorIcon, btnPlus, btnMinus, btnPlus1, btnMinus1, buttonSearch, tvNumber1, tvNumber, scansRecyclerView)
        }

        label1.setOnClickListener(toggleExpandedListener)
        label2.setOnClickListener(toggleExpandedListener)
        label3.setOnClickListener(toggleExpandedListener)
    }



    private fun quantityEditorActionListenerSetup(
        tvNumber1: TextView,
        inputQuantity: EditText,
        calculatorIcon: ImageView,
        inputBarcode: EditText
    ) {
        tvNumber1.setOnEditorActionListener(ScanFragmentFixedQuantityListener(tvNumber1, inputQuantity, calculatorIcon, inputBarcode, this))
    }


    internal fun setupQuantityListener(
        inputBarcode: EditText,
        inputQuantity: EditText,
        pavadinimas: TextView,
        measure: TextView,
        view: View
    ) {
        // With IME_ACTION_DONE the keyboard's action key reports done, and the listener below
        // treats that as confirm.
        inputQuantity.imeOptions = EditorInfo.IME_ACTION_DONE

        // Any earlier focus listener is detached before the new one is built. Setup runs again
        // from onResume and rebindListeners, and only one focus listener stays attached.
        if(quantityFocusChangeListener != null) {
            inputQuantity.onFocusChangeListener = null
        }

        // Keep the listener in a field so it can be cleared later
        quantityFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // The keyboard request is posted so it runs after the focus change has finished.
                inputQuantity.post {
                    val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(inputQuantity, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }

        // Set the listener
        inputQuantity.onFocusChangeListener = quantityFocusChangeListener

        if (quantityEditorActionListener != null) {
            inputQuantity.setOnEditorActionListener(null)
        }

        // On confirm with both fields filled, the quantity is first checked against the caps.
        // Above 50000 it is reset to 50000. Above 1000 with a kg measure, in any letter case, it
        // is reset to 1000. Either cap plays the error sound, shows a toast and the alert, and
        // adds nothing. Otherwise, with no fixed quantity, the scan is added and both fields are
        // cleared. Every done event is consumed.
        quantityEditorActionListener = TextView.OnEditorActionListener { _, actionId, event ->
            // Enter key presses are ignored while a popup is active
            val isDone = actionId == EditorInfo.IME_ACTION_DONE
                    || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN && !isPopupActive)

            if (isDone) {
                if ((inputQuantity.text.toString().length > 0) && (inputBarcode.text.toString().length > 0)) {
                    if (inputQuantity.text.toString().toDouble() > 50000) {
                        // A new MediaPlayer is created for each alert and released by its
                        // completion listener once the sound has played.
                        val errorSound = MediaPlayer.create(context, R.raw.errorsound)
                        errorSound.stop()
                        errorSound.prepare()
                        errorSound.setOnCompletionListener { it.release() }
                        errorSound.start()
                        inputQuantity.setText("50000")
                        Toast.makeText(context, "Pasiekėte kiekio limitą!", Toast.LENGTH_SHORT).show()
                        showAlert(view, inputBarcode.text.toString())
                        true
                    } else if (inputQuantity.text.toString().toDouble() > 1000 && measure.text.toString().lowercase(Locale.getDefault()) == "kg") {
                        val errorSound = MediaPlayer.create(context, R.raw.errorsound)
                        errorSound.stop()
                        errorSound.prepare()
                        errorSound.setOnCompletionListener { it.release() }
                        errorSound.start()
                        inputQuantity.setText("1000")
                        Toast.makeText(context, "Pasiekėte kiekio limitą kilogramams!", Toast.LENGTH_SHORT).show()
                        showAlert(view, inputBarcode.text.toString())
                        true
                    } else {
                        // fixedQuantity being 0 means the typed quantity is used. The number is
                        // read before the fields are cleared because addItem takes it as an
                        // argument; the item itself comes from the nomenclature field set by the
                        // barcode listener.
                        if ((fixedQuantity == 0) && (inputBarcode.text.toString().length > 0) && (inputQuantity.text.toString().length > 0)) {
                            val quantityNumber = inputQuantity.text.toString().toDouble()
                            inputBarcode.text.clear()
                            inputQuantity.text.clear()
                            pavadinimas.text = ""
                            measure.text = ""

                            val imm =
                                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            imm?.hideSoftInputFromWindow(inputQuantity.windowToken, 0)
                            inputQuantity.clearFocus()

                            // The barcode listener's hand-off may have left the barcode field
                            // unfocusable, so focusability is restored before focus goes back to
                            // it.
                            inputBarcode.isEnabled = true
                            inputBarcode.isFocusable = true
                            inputBarcode.isFocusableInTouchMode = true
                            addItem(quantityNumber)

                            // Focus returns after 400 ms, and the cursor and keyboard follow 100
                            // ms later, once focus has settled.
                            inputBarcode.postDelayed({
                                inputBarcode.requestFocus()
                                inputBarcode.postDelayed({
                                    inputBarcode.setSelection(0)
                                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                                    imm?.showSoftInput(inputBarcode, InputMethodManager.SHOW_IMPLICIT)
                                }, 100)
                            }, 400)

                            true
                        } else if ((fixedQuantity > 0) && (inputBarcode.text.toString().length > 0) && (inputQuantity.text.toString().length == 0)) {
                            val imm =
                                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            imm?.hideSoftInputFromWindow(inputQuantity.windowToken, 0)
                            inputQuantity.clearFocus()
                            inputBarcode.isEnabled = true
                            inputBarcode.isFocusable = true
                            inputBarcode.isFocusableInTouchMode = true
                            inputBarcode.postDelayed({
                                inputBarcode.requestFocus()
                                inputBarcode.postDelayed({
                                    inputBarcode.setSelection(0)
                                }, 100)
                            }, 400)
                            true
                        } else {
                            true
                        }
                    }
                } else if (inputBarcode.text.toString().length == 0) {
                    // Confirm with an empty barcode adds nothing and only sends focus back to the
                    // barcode field.
                    val imm =
                        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(inputQuantity.windowToken, 0)
                    inputQuantity.clearFocus()
                    inputBarcode.isEnabled = true
                    inputBarcode.isFocusable = true
                    inputBarcode.isFocusableInTouchMode = true
                    inputBarcode.postDelayed({
                        inputBarcode.requestFocus()
                        inputBarcode.postDelayed({
                            inputBarcode.setSelection(0)
                        }, 100)
                    }, 400)
                    true
                } else {
                    // The barcode is filled but the quantity is empty. The event is consumed and
                    // focus stays where it is.
                    true
                }
            } else {
                false
            }
        }

        inputQuantity.setOnEditorActionListener(quantityEditorActionListener)
    }

    internal fun setupBarcodeListener(
        inputBarcode: EditText,
        inputQuantity: EditText,
        pavadinimas: TextView,
        measure: TextView,
        view: View
    ) {
        inputBarcode.imeOptions = EditorInfo.IME_ACTION_DONE

        if (barcodeEditorActionListener != null) {
            inputBarcode.setOnEditorActionListener(null)
        }

        // Keep the listener in a field so it can be cleared later
        barcodeEditorActionListener = TextView.OnEditorActionListener { _, actionId, event ->
            // Enter key presses are ignored while a popup is active
            val isDone = actionId == EditorInfo.IME_ACTION_DONE
                    || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN && !isPopupActive)
            if (isDone) {
                // Reset first, so a failed lookup leaves nomenclature null instead of holding the
                // previous item.
                nomenclature = null
                var barcode: String = inputBarcode.text.toString()

                // With both flags on, 0012345 loses its last character and becomes 001234, then
                // loses its leading zeros and becomes 1234. The cleaned text is written back with
                // the cursor at its end, so the field shows what was looked up.
                if (deleteLastNumber) {
                    barcode = inputBarcode.text.toString().dropLast(1)
                }
                if (deleteZeros) {
                    barcode = barcode.replaceFirst("^0+".toRegex(), "")
                }
                if (deleteLastNumber || deleteZeros){
                    inputBarcode.setText(barcode)
                    inputBarcode.setSelection(barcode.length)
                }

                // Without a fixed quantity, focus starts moving to quantity before the lookup, in
                // three posted steps of 100 ms each: focus the quantity field, then place the
                // cursor and show the keyboard, then let the barcode field take focus again.
                if (fixedQuantity == 0) {
                    isMovingFocusToQuantity = true

                    val imm =
                        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(inputBarcode.windowToken, 0)
                    inputBarcode.clearFocus()

                    // Made unfocusable so focus cannot jump straight back to the barcode field
                    // while the posted steps run.
                    inputBarcode.isFocusable = false
                    inputBarcode.isFocusableInTouchMode = false

                    inputQuantity.isEnabled = true
                    inputQuantity.isFocusable = true
                    inputQuantity.isFocusableInTouchMode = true

                    inputQuantity.postDelayed({
                        inputBarcode.clearFocus()
                        inputQuantity.requestFocus()
                        inputQuantity.postDelayed({
                            inputQuantity.setSelection(0)
                            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            imm?.showSoftInput(inputQuantity, InputMethodManager.SHOW_IMPLICIT)

                            inputBarcode.postDelayed({
                                inputBarcode.isFocusable = true
                                inputBarcode.isFocusableInTouchMode = true
                            }, 100)
                        }, 100)
                    }, 100)


                }
                // Looks up the item by a linear pass over nomenclatures; on no match, nomenclature
                // stays null.
                getNomenclatureOffline(barcode)

                if (nomenclature != null) {
                    pavadinimas.text = nomenclature!!.name
                    measure.text = nomenclature!!.measure

                    // With a fixed quantity the scan is added at once and the form is cleared for
                    // the next barcode; no quantity is typed.
                    if (fixedQuantity > 0) {
                        isMovingFocusToQuantity = false
                        inputBarcode.isFocusable = true
                        inputBarcode.isFocusableInTouchMode = true

                        inputQuantity.clearFocus()

                        addItem(fixedQuantity.toDouble())
                        pavadinimas.text = ""
                        measure.text = ""
                        inputBarcode.text.clear()
                        inputBarcode.postDelayed({
                            inputBarcode.requestFocus()
                            inputBarcode.setSelection(0)
                        }, 400)

                    } else {
                        if (isMovingFocusToQuantity) {
                            inputBarcode.isFocusable = false
                            inputBarcode.isFocusableInTouchMode = false
                        }

                        inputQuantity.isEnabled = true
                        inputQuantity.isFocusable = true
                        inputQuantity.isFocusableInTouchMode = true

                        inputQuantity.postDelayed({
                            inputBarcode.clearFocus()
                            inputQuantity.requestFocus()
                            inputQuantity.postDelayed({
                                inputQuantity.setSelection(0)
                                val imm =
                                    context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                                imm?.showSoftInput(inputQuantity, InputMethodManager.SHOW_IMPLICIT)

                                inputBarcode.postDelayed({
                                    inputBarcode.isFocusable = true
                                    inputBarcode.isFocusableInTouchMode = true
                                    // isMovingFocusToQuantity is cleared only here, at the end of
                                    // the posted chain.
                                    isMovingFocusToQuantity = false
                                }, 100)
                            }, 100)
                        }, 100)
                    }
                } else {
                    // An unknown, non-empty barcode opens the popup that offers to create the item
                    // or search for it, and the field is cleared so the next scan starts empty. An
                    // empty barcode does nothing here.
                    if (barcode.length > 0) {
                        showPopupWindow(view, barcode)
                        inputBarcode.text.clear()
                        inputBarcode.requestFocus()
                    }
                }

                true
            } else {
                false
            }
        }

        // Set the listener
        inputBarcode.setOnEditorActionListener(barcodeEditorActionListener)
    }

    private fun toggleExpanded(
        inputBarcode: EditText,
        inputQuantity: EditText,
        pavadinimas: TextView,
        measure: TextView,
        calculatorIcon: ImageView,
        btnPlus: Button,
        btnMinus: Button,
        btnPlus1: Button,
        btnMinus1: Button,
        buttonSearch: ImageButton,
        tvNumber1: TextView,
        tvNumber: TextView,
        scansRecyclerView: RecyclerView
    ) {
        // Collapsing and restoring act on the same twelve views. A control added to the scanning
        // layout has to be added to both branches.
        if (!isExpanded) {
            // Collapse, hide extra elements, and expand RecyclerView to full screen
            inputBarcode.visibility = GONE
            inputQuantity.visibility = GONE
            pavadinimas.visibility = GONE
            measure.visibility = GONE
            calculatorIcon.visibility = GONE
            btnPlus.visibility = GONE
            btnMinus.visibility = GONE
            btnPlus1.visibility = GONE
            btnMinus1.visibility = GONE
            tvNumber1.visibility = GONE
            tvNumber.visibility = GONE
            buttonSearch.visibility = GONE

            // Make RecyclerView full screen by setting its height to match_parent
            val layoutParams = scansRecyclerView.layoutParams
            // The new height takes effect only when the params are assigned back, which requests a
            // new layout.
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
            scansRecyclerView.layoutParams = layoutParams

            isExpanded = true
        } else {
            // Expand, show extra elements, and revert RecyclerView to wrap_content
            inputBarcode.visibility = VISIBLE
            inputQuantity.visibility = VISIBLE
            pavadinimas.visibility = VISIBLE
            measure.visibility = VISIBLE
            calculatorIcon.visibility = VISIBLE
            btnPlus.visibility = VISIBLE
            btnMinus.visibility = VISIBLE
            btnPlus1.visibility = VISIBLE
            btnMinus1.visibility = VISIBLE
            tvNumber1.visibility = VISIBLE
            tvNumber.visibility = VISIBLE
            buttonSearch.visibility = VISIBLE

            // Restore the original RecyclerView height
            val layoutParams = scansRecyclerView.layoutParams
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            scansRecyclerView.layoutParams = layoutParams

            isExpanded = false

            // Rebind listeners when returning to scanning mode
            val realPavadinimas = view?.findViewById<TextView>(R.id.label_pavadinimas)
            val realMeasure = view?.findViewById<TextView>(R.id.label_measure)

            // The editor and focus listeners are cleared first and reinstalled 100 ms later
            // through ScanFragmentRebindListeners. The labels passed along are looked up from the
            // live view, not the captured ones.
            if (realPavadinimas != null && realMeasure != null && view != null) {
                inputBarcode.setOnEditorActionListener(null)
                inputQuantity.setOnEditorActionListener(null)
                inputQuantity.onFocusChangeListener = null

                inputQuantity.postDelayed(ScanFragmentRebindListeners(inputQuantity, this, inputBarcode, realPavadinimas, realMeasure), 100)
            }
        }
    }

    /**
     * Each label lookup is nullable, so without a view nothing is updated. All three counts cover
     * only the current location's scans.
     */
    internal fun setupInfo() {
        // Update UI
        val tvBarcodes: TextView? = view?.findViewById(R.id.tv_label1)
        val tvPositions: TextView? = view?.findViewById(R.id.tv_label2)
        val tvQuantity: TextView? = view?.findViewById(R.id.tv_label3)

        tvPositions?.text = "Eilučių: " + getScansCount()
        tvQuantity?.text = "Kiekis: " + getScansQuantity()
        tvBarcodes?.text = "Prekių: " + getItems()
    }

    /**
     * Counts distinct barcodes among the current location's scans. Three scans of A and one of B
     * give 2.
     */
    private fun getItems(): Int {
        // Get the barcodes of the current location's scans
        val uniqueBarcodes = scans!!.mapNotNull { scan ->
            if (currentLocation!!.locationNr == scan.location) {
                scan.barcode
            } else null
        }.toSet() // Convert to Set to keep only unique barcodes

        // Return the size of the set, which counts only unique barcodes
        return uniqueBarcodes.size
    }

    /**
     * Counts rows for the current location, duplicates included, so the example above gives 4.
     */
    private fun getScansCount(): Int {
        // Count scans where scan.location matches currentLocation.locationNr
        return scans!!.count { scan ->
            currentLocation!!.locationNr == scan.location
        }
    }

    /**
     * Each quantity is truncated to Int before it is added, so 1.5 and 2.7 sum to 3, not 4.2.
     */
    private fun getScansQuantity(): Int {
        // Sum the quantities of scans that match the current location
        var scansAmount = 0
        scans!!.forEach { scan ->
            if (currentLocation!!.locationNr == scan.location) {
                scansAmount += scan.quantity.toInt()
            }
        }
        return scansAmount
    }

    private fun addItem(quantity: Double) {
        if (nomenclature == null) {
            Toast.makeText(context, "Klaida", Toast.LENGTH_SHORT).show()
        } else {
            // lifecycleScope runs on the main thread and starts immediately when called from it.
            // The body therefore reads nomenclature before the caller's next line runs, and it
            // pauses only inside startWork and sendScans.
            viewLifecycleOwner.lifecycleScope.launch {
                if (!isAdded) return@launch // Fragment no longer added, stop coroutine

                // scan_nr is 2 while isSwitched is set and 1 otherwise. Every new scan gets id 0
                // and false as its last flag.
                val scanNr = if (isSwitched) 2 else 1
                val scan = Scan(
                    0,
                    nomenclature!!.barcode,
                    nomenclature!!.code,
                    nomenclature!!.name,
                    quantity,
                    nomenclature!!.measure,
                    currentLocation?.locationNr.toString(),
                    currentShelf,
                    scanNr,
                    false
                )
                scans?.add(scan)

                val user = loggedInUser
                val location = currentLocation
                if (user != null && location != null) {
                    // Without a logged-in user or a current location the cache write is skipped,
                    // and the scan exists only in memory.
                    scanCacheManager?.addScan(scan, user.fullname, location.locationNr)
                }
                nomenclature = null
                selectedNomenclature = null

                // Moves the location from Priskirta to Pradėta on its first scan; once it is
                // Pradėta, this call changes nothing.
                updateLocationStatus("Pradėta")

                // Records the work start time the first time only.
                startWork()
                setupInfo()
                view?.let { v -> loadScans(v) }

                // The size check counts scans from every location. At 20 or more they are sent,
                // and then the counters and the list are refreshed again.
                if (scans!!.size >= 20) {
                    sendScans()
                    setupInfo()
                    view?.let { v -> loadScans(v) }
                }
            }
        }
    }

    private fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
    /**
     * Focusable popup for creating a new item. Enter moves from barcode to sku, then to name, then
     * to measure, and Enter in measure presses the confirm button. Focus starts on sku because the
     * barcode is already known.
     */
    private fun showPopupWindowCreateNomenclature(view: View, barcode: String) {
        val inflater = LayoutInflater.from(requireContext())
        val popupView = inflater.inflate(R.layout.popup_new_nomenclature, null)
        // Initialize EditText fields and popup window
        val barcodeEditText = popupView.findViewById<EditText>(R.id.barcodeEditText)
        val sku = popupView.findViewById<EditText>(R.id.codeEditText)
        val buttonPatvirtinti: Button = popupView.findViewById(R.id.popupButton)
        val measure = popupView.findViewById<EditText>(R.id.measureEditText)
        val nameEditText = popupView.findViewById<EditText>(R.id.nameEditText)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)

        measure.setText("Vnt.")

        // Set up EditText Enter key listeners to move focus
        barcodeEditText.setOnEditorActionListener { _, _, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                sku.requestFocus()
                true
            } else false
        }

        sku.setOnEditorActionListener { _, _, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                nameEditText.requestFocus()
                true
            } else false
        }

        measure.setOnEditorActionListener { _, _, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                // Call the button click programmatically when Enter is pressed
                buttonPatvirtinti.performClick()
                true
            } else false
        }

        nameEditText.setOnEditorActionListener { _, _, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                measure.requestFocus()
                true
            } else false
        }

        // Set focus on the field once the popup is visible
        popupView.post {
            barcodeEditText.setText(barcode)
            sku.requestFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(sku, InputMethodManager.SHOW_IMPLICIT)
        }


        // Handle the button click event
        buttonPatvirtinti.setOnClickListener(ScanFragmentConfirmNomenclatureListener(sku, measure, nameEditText, barcode, this, popupWindow))
    }


    /**
     * Full-screen, focusable popup for a barcode with no matching item; the barcode is appended to
     * the question text. It sets isPopupActive, so the main listeners ignore hardware Enter events
     * until one of the three buttons clears the flag.
     */
    private fun showPopupWindow(view: View, barcode: String) {
        val inflater = LayoutInflater.from(requireContext())
        val popupView = inflater.inflate(R.layout.popup_confirm, null)
        popupView.isFocusableInTouchMode = true
        popupView.requestFocus()

        // Create the popup window
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        isPopupActive = true

        // Show the popup window
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)

        // Play error sound
        val errorSound = MediaPlayer.create(requireContext(), R.raw.errorv3)
        errorSound.stop()
        errorSound.prepare()
        errorSound.setOnCompletionListener { it.release() }
        errorSound.start()

        // Get references to the buttons
        val buttonTaip = popupView.findViewById<Button>(R.id.buttonTaip)
        val buttonNe = popupView.findViewById<Button>(R.id.buttonNe)
        val buttonAtsaukti = popupView.findViewById<Button>(R.id.buttonAtsaukti)

        val tv = popupView.findViewById<TextView>(R.id.textViewQuestion5)
        tv.text = tv.text.toString() + " \n Barkodas:" + barcode

        // "Taip" button click listener
        buttonTaip.setOnClickListener {
            // The create popup opens before this one is dismissed, and the barcode field
            // underneath is then refocused.
            showPopupWindowCreateNomenclature(view, barcode)
            popupWindow.dismiss()

            val inputBarcode = getView()?.findViewById<EditText>(R.id.input_barcode)
            if (inputBarcode != null) {
                inputBarcode.post {
                    inputBarcode.requestFocus()
                    inputBarcode.setSelection(0)

                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(inputBarcode, InputMethodManager.SHOW_IMPLICIT)
                }
            }

            isPopupActive = false
        }

        // "Ne" button click listener
        buttonNe.setOnClickListener {
            popupWindow.dismiss()
            // nomenclatureSearch carries the unknown barcode to the search screen.
            nomenclatureSearch = barcode
            isPopupActive = false
            // Navigate to the nomenclature search
            view.findNavController().navigate(R.id.action_scanDemo_to_nomenclaturesFragment)
        }

        // "Atšaukti" button click listener
        buttonAtsaukti.setOnClickListener {
            popupWindow.dismiss()
            val inputBarcode = getView()?.findViewById<EditText>(R.id.input_barcode)
            if (inputBarcode != null) {
                inputBarcode.post {
                    inputBarcode.requestFocus()
                    inputBarcode.setSelection(0)

                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(inputBarcode, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            isPopupActive = false
        }
    }





    /**
     * Non-focusable popup naming the barcode whose quantity hit a cap. It stays open until its
     * button is tapped.
     */
    private fun showAlert(view: View, barcode: String) {
        val inflater = LayoutInflater.from(requireContext())
        val popupView = inflater.inflate(R.layout.popup_alert, null)

        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvInfo: TextView = popupView.findViewById(R.id.tv_info)
        tvInfo.text = "Paskutinis skenuotas barkodas:\n " + barcode

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)

        val buttonTesti: Button = popupView.findViewById(R.id.button_patvirtinti)
        buttonTesti.setOnClickListener {
            popupWindow.dismiss()
        }

    }

        /**
         * Confirm-close popup. When the current location has scans, they are sent first; only on
         * success is the location marked Baigta and left, and on failure the popup closes with a
         * toast. With nothing to send, the location is marked done and left at once.
         */
        private fun showPopupWindowClose(view: View) {
            val inflater = LayoutInflater.from(requireContext())
            val popupView = inflater.inflate(R.layout.popup_confirm_close, null)

            val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)

            // Get references to the buttons
            val buttonTaip = popupView.findViewById<Button>(R.id.buttonTaip)
            val buttonNe = popupView.findViewById<Button>(R.id.buttonNe)

            // "Taip!" button click listener
            buttonTaip.setOnClickListener {
                // scans can hold other locations' rows, so two checks are needed: that any scans
                // exist, and that some belong to this location.
                if (scans?.isNotEmpty() == true && locationHasScans()) {
                    lifecycleScope.launch {
                        val success = sendScans()
                        popupWindow.dismiss()
                        if (success) {
                            updateLocationStatus("Baigta")
                            findNavController().navigate(R.id.action_scanDemo_to_locationsFragment)
                        } else {
                            Toast.makeText(requireContext(), "Nepavyko nusiusti skenavimu", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Toast.makeText(requireContext(), "Nėra skenavimų siuntimui į serverį", Toast.LENGTH_SHORT).show()
                    popupWindow.dismiss()
                    updateLocationStatus("Baigta")
                    findNavController().navigate(R.id.action_scanDemo_to_locationsFragment)
                }
            }

            // "Ne" button click listener
            buttonNe.setOnClickListener {
                popupWindow.dismiss()
            }
        }

    /**
     * Returns true when there is nothing to send or the post succeeded, and false when offline or
     * when the failure callback fires. The mutex stops sends from overlapping, for example the
     * 20-scan send in addItem and the one on close; a second caller waits until the first
     * finishes.
     */
    suspend fun sendScans(): Boolean {
        return sendScansMutex.withLock {
            if (scans == null || scans!!.isEmpty()) {
                return true
            }

            val isOnline = context?.let { database.isInternetAvailable(it) } == true
            if (!isOnline) {
                // The toast is shown on the main dispatcher whatever thread the caller is on.
                withContext(Dispatchers.Main) { ScanFragmentNoInternetToast(this@ScanFragment).run() }
                return false
            }

            // The coroutine stays suspended, still holding the mutex, until the continuation is
            // resumed through one of the two callback objects.
            return suspendCancellableCoroutine { continuation ->
                database.postScans(ScanFragmentResumeTrue(continuation), ScanFragmentResumeFalse(continuation))
            }
        }
    }

    private fun locationHasScans(): Boolean {
        return scans!!.any { it.location == currentLocation?.locationNr }
    }

    /**
     * Acts only when the controller's current destination is the locations screen. It then resets
     * the fixed quantity and both selections and sends pending scans.
     */
    override fun onPause() {
        super.onPause()

        if (isNavigatingToLocations()) {
            nomenclature = null
            selectedNomenclature = null
            fixedQuantity = 0
            val tvNumber1: TextView = requireView().findViewById(R.id.tv_number1)
            tvNumber1.text = fixedQuantity.toString()

            // Check if scans are already empty or call to send scans
            if (scans!!.isNotEmpty()) {
                // The view's lifecycle scope is cancelled when the view is destroyed, so a send
                // still waiting at that point is abandoned.
                viewLifecycleOwner.lifecycleScope.launch {
                    val result = sendScans()
                    if (result == true) {
                        Toast.makeText(context, "Skenavimai sekmingai nusiusti i serveri", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "Nepavyko nusiusti skenavimu", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Toast.makeText(context, "Nera skanu siuntimui i serveri", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun isNavigatingToLocations(): Boolean {
        val navController = this.findNavController()
        return navController.currentDestination?.id == R.id.locationsFragment
    }


    /**
     * Every item is checked and the last match wins. With no match, nomenclature keeps the null
     * set by the caller. Barcodes are compared as exact strings, after the caller's trimming.
     */
    private fun getNomenclatureOffline(barcode: String) {
        for (item in nomenclatures!!) {
            if (item.barcode == barcode) {
                nomenclature = item
            }
        }
    }

    /**
     * Acts only while startTime is the literal string "null". It then stores the current local
     * time and posts the worker time, waiting on the IO dispatcher for either callback; the result
     * is ignored. Later calls see a real time and do nothing.
     */
    suspend fun startWork() {
        loggedInUser!!.let {
            if (it.startTime == "null") {
                it.startTime = LocalDateTime.now().toString()
                withContext(Dispatchers.IO) {
                    suspendCoroutine<Boolean> { continuation ->
                        database.postWorkerTime({ continuation.resume(true) }, { continuation.resume(false) })
                    }
                }
            }
        }
    }

    /**
     * Walks workerLocations for entries equal to currentLocation. From Priskirta it sets the start
     * time and the given status, so closing with no scans jumps straight to Baigta. From Pradėta
     * it sets the end time only for Baigta. Other combinations change nothing. Changes go to
     * currentLocation and are posted with empty callbacks.
     */
    internal fun updateLocationStatus(status: String) {
        // Find location and set time
        for (location in workerLocations!!){
            if(location == currentLocation && location.status == "Priskirta"){
                currentLocation!!.locationStart = LocalDateTime.now().toString()
                currentLocation!!.status = status
                database.postLocation({ }, { })
            } else if (location == currentLocation && location.status == "Pradėta" && status == "Baigta"){
                currentLocation!!.locationEnd = LocalDateTime.now().toString()
                currentLocation!!.status = status
                database.postLocation({ }, { })
            }
        }
    }

    /**
     * Builds an expression in calcEditText; OK or Enter evaluates it, passes the result to
     * onResult and closes the popup. The photo button hands a new file Uri to the camera launcher
     * registered in onViewCreated.
     */
    private fun showCalculatorPopup(onResult: (Double) -> Unit) {
        val inflater = LayoutInflater.from(requireContext())
        val popupView = inflater.inflate(R.layout.popup_calculator, null)

        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // Anchored on the activity's root view when there is one, otherwise on the fragment view.
        popupWindow.showAtLocation(requireActivity().window?.decorView?.rootView ?: requireView(), Gravity.CENTER, 0, 0)

        val calcEditText = popupView.findViewById<EditText>(R.id.input_value)
        // Stored in the internal field so it can be reached from outside this method while the
        // popup is open.
        this.calcEditText = calcEditText
        loadingSpinner = popupView.findViewById(R.id.loading_spinner)

        // Set focus on the input field
        popupView.post {
            calcEditText.requestFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(calcEditText, InputMethodManager.SHOW_IMPLICIT)
        }

        // Photo button functionality
        popupView.findViewById<ImageButton>(R.id.button_photo).setOnClickListener {
            // Photos go to a camera_photos folder in app-specific external storage, each named
            // after the current time in milliseconds. The authority packageName.provider has to
            // match a FileProvider declared for the app, or getUriForFile throws.
            val photoDir = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera_photos")
            if (!photoDir.exists()) {
                photoDir.mkdirs()
            }
            photoFile = File(photoDir, "IMG_${System.currentTimeMillis()}.jpg")
            val photoUri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.provider",
                photoFile
            )
            cameraLauncher.launch(photoUri)
        }

        // +, -, * buttons functionality
        popupView.findViewById<Button>(R.id.button_add).setOnClickListener {
            // Operators are appended at the end of the text; the expression is checked only when
            // it is evaluated.
            calcEditText.setText("${calcEditText.text}+")
            calcEditText.setSelection(calcEditText.text.length)
        }
        popupView.findViewById<Button>(R.id.button_subtract).setOnClickListener {
            calcEditText.setText("${calcEditText.text}-")
            calcEditText.setSelection(calcEditText.text.length)
        }
        popupView.findViewById<Button>(R.id.button_multiply).setOnClickListener {
            calcEditText.setText("${calcEditText.text}*")
            calcEditText.setSelection(calcEditText.text.length)
        }

        // "OK" button functionality
        popupView.findViewById<Button>(R.id.button_ok).setOnClickListener {
            val input = calcEditText.text.toString()
            val result = evaluateExpression(input)
            onResult(result)
            popupWindow.dismiss()
        }

        // Handle Enter key press
        calcEditText.setOnEditorActionListener { _, _, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                val input = calcEditText.text.toString()
                val result = evaluateExpression(input)
                onResult(result)
                popupWindow.dismiss()
                true // Consume the event
            } else {
                false // Allow other key events
            }
        }

    }


    private fun evaluateExpression(expression: String): Double {
        // The lookarounds split before and after each +, - or *, and the operators are kept as
        // tokens: 3+4*2 gives 3, +, 4, *, 2.
        val tokens = expression.replace(" ", "").split(Regex("(?<=[-+*])|(?=[-+*])"))
        var result = 0.0

        var operation = '+'
        // Evaluation runs strictly left to right, with no precedence: 0+3=3, then 3+4=7, then
        // 7*2=14. A leading - produces an empty first token, which is skipped, so -5 gives -5.
        // Empty input returns 0.0.
        for (token in tokens) {
            if (token.isNotEmpty()) {
                if (token[0].isDigit()) {
                    val number = token.toDouble()
                    when (operation) {
                        '+' -> result += number
                        '-' -> result -= number
                        '*' -> result *= number
                    }
                } else {
                    operation = token[0]
                }
            }
        }
        return result
    }

    internal fun loadScans(view: View) {
        refreshScanList()
    }

    /**
     * Does nothing before the adapter exists. Shows only the current location's scans, newest
     * first, as copies, so the adapter never holds the objects stored in scans. A click or delete
     * maps a copy back by field matching. A null scans list or a null location gives an empty
     * list.
     */
    private fun refreshScanList() {
        if (!::scanDetailAdapter.isInitialized) return
        val location = currentLocation
        val displayList = scans
            ?.filter { location != null && it.location == location.locationNr }
            ?.asReversed()
            ?.map { it.copy() }
            ?: emptyList()
        scanDetailAdapter.submitList(displayList)
    }

    private fun handleScanItemClick(scan: Scan) {
        val originalScan = findMatchingScan(scan) ?: return
        showPopupWindowEditQuantity(requireView(), originalScan)
    }

    /**
     * The index points into the full scans list, not the filtered display list, and the same index
     * is passed to removeScan. The cache and scans therefore stay in step only while the cache
     * keeps the same order.
     */
    private fun handleScanDelete(scan: Scan) {
        val target = scans?.indexOfFirst {
            it.id == scan.id &&
                    it.location == scan.location &&
                    it.scan_nr == scan.scan_nr &&
                    it.barcode == scan.barcode &&
                    it.shelf == scan.shelf &&
                    it.code == scan.code &&
                    it.quantity == scan.quantity
        } ?: -1

        // Falls back to plain equality when no field match is found; -1 means nothing is removed.
        val index = if (target >= 0) target else scans?.indexOfFirst { it == scan } ?: -1
        if (index >= 0) {
            scans?.removeAt(index)
            scanCacheManager?.removeScan(index, loggedInUser!!.fullname, currentLocation!!.locationNr)
            refreshScanList()
            setupInfo()
        }
    }

    /**
     * Matches on id, location, scan_nr, barcode, shelf, code and quantity. New scans all have id
     * 0, so two scans with the same item, shelf and quantity look alike, and the first one is
     * returned.
     */
    private fun findMatchingScan(scan: Scan): Scan? {
        return scans?.firstOrNull {
            it.id == scan.id &&
                    it.location == scan.location &&
                    it.scan_nr == scan.scan_nr &&
                    it.barcode == scan.barcode &&
                    it.shelf == scan.shelf &&
                    it.code == scan.code &&
                    it.quantity == scan.quantity
        } ?: scans?.firstOrNull { it == scan }
    }

    /**
     * The listeners are rebuilt on every resume. While the list is expanded they stay detached
     * until toggleExpanded restores them. Focus goes to barcode when the name or measure label is
     * blank; otherwise an item is already resolved, so focus goes to quantity.
     */
    override fun onResume() {
        super.onResume()
        val root = view ?: return
        val inputBarcode: EditText = root.findViewById(R.id.input_barcode)
        val inputQuantity: EditText = root.findViewById(R.id.input_quantity)
        val pavadinimas: TextView = root.findViewById(R.id.label_pavadinimas)
        val measure: TextView = root.findViewById(R.id.label_measure)

        // Clean up old listeners before re-adding
        inputBarcode.setOnEditorActionListener(null)
        inputQuantity.setOnEditorActionListener(null)
        inputQuantity.onFocusChangeListener = null

        if (pavadinimas.text == "" || measure.text == "") {
            if (!isExpanded) {
                setupBarcodeListener(inputBarcode, inputQuantity, pavadinimas, measure, root)
                setupQuantityListener(inputBarcode, inputQuantity, pavadinimas, measure, root)
                inputBarcode.postDelayed({
                    inputBarcode.requestFocus()
                }, 400)
            }
        } else if (!isExpanded) {
            setupBarcodeListener(inputBarcode, inputQuantity, pavadinimas, measure, root)
            setupQuantityListener(inputBarcode, inputQuantity, pavadinimas, measure, root)
            inputQuantity.postDelayed({
                inputQuantity.requestFocus()
            }, 400)
        }
    }


    /**
     * Clears the listener fields and detaches the adapter from the RecyclerView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Unset editor listeners to avoid stale handlers after view destruction
        view?.findViewById<EditText>(R.id.input_barcode)?.setOnEditorActionListener(null)
        view?.findViewById<EditText>(R.id.input_quantity)?.setOnEditorActionListener(null)
        view?.findViewById<EditText>(R.id.input_quantity)?.onFocusChangeListener = null
        barcodeEditorActionListener = null
        quantityEditorActionListener = null
        quantityFocusChangeListener = null
        if (::scansRecyclerView.isInitialized) {
            scansRecyclerView.adapter = null
        }
    }

    private fun showPopupWindowEditQuantity(view: View, scan: Scan) {
        val inflater = LayoutInflater.from(requireContext())
        val popupView = inflater.inflate(R.layout.popup_edit_quantity, null)

        val quantityEditText = popupView.findViewById<EditText>(R.id.quantityEditText)
        val buttonPatvirtinti: Button = popupView.findViewById(R.id.button_patvirtinti)

        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
        popupView.post {
            val current = scan.quantity
            // Whole numbers are shown without the decimal part for editing: 3.0 appears as 3, and
            // 2.5 stays 2.5.
            val displayQuantity = if (current % 1 == 0.0) {
                current.toInt().toString()
            } else {
                current.toString()
            }

            quantityEditText.imeOptions = EditorInfo.IME_ACTION_DONE
            quantityEditText.setText(displayQuantity)
            quantityEditText.requestFocus()
            quantityEditText.setSelection(displayQuantity.length)

            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(quantityEditText, InputMethodManager.SHOW_IMPLICIT)
        }

        // Handle Enter/Done to confirm
        quantityEditText.setOnEditorActionListener { _, actionId, event ->
            val isDone = (event?.keyCode == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE
            if (isDone) {
                buttonPatvirtinti.performClick()
                true
            } else {
                false
            }
        }

        buttonPatvirtinti.setOnClickListener {
            // Text that does not parse as a number leaves the popup open and changes nothing.
            val newQuantity = quantityEditText.text.toString().toDoubleOrNull() ?: return@setOnClickListener
            Toast.makeText(requireContext(), "Kiekis atnaujintas sekmingai!", Toast.LENGTH_LONG).show()

            // Matches by equality with the scan found at click time. That scan's quantity is
            // changed in place, and its index in scans is passed to updateScan.
            val target = scans!!.firstOrNull { it == scan }
            if (target != null) {
                target.quantity = newQuantity
                scanCacheManager?.updateScan(scans!!.indexOf(target), target, loggedInUser!!.fullname, currentLocation!!.locationNr)
                refreshScanList()
                popupWindow.dismiss()
                setupInfo()

                // Re-focus the barcode EditText and place the cursor at the beginning
                val inputBarcode = getView()?.findViewById<EditText>(R.id.input_barcode)
                if (inputBarcode != null) {
                    inputBarcode.post {
                        inputBarcode.requestFocus()
                        inputBarcode.setSelection(0)

                        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.showSoftInput(inputBarcode, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            }
        }
    }

}

/**
 * Applies the value typed into tvNumber1 on done or Enter. Empty becomes 0, a positive value locks
 * the quantity field to it, 0 unlocks it, and a negative value resets to 0 with a toast. Every
 * case except the positive one turns off the label's focusability and consumes the event; the
 * positive case returns false.
 */
internal fun handleFixedQuantityAction(tvNumber1: TextView, inputQuantity: EditText, calculatorIcon: ImageView, inputBarcode: EditText, fragment: ScanFragment, v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
    val isDone = actionId == EditorInfo.IME_ACTION_DONE
            || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)

    return if (isDone) {
        if (tvNumber1.text.length == 0) {
            fixedQuantity = 0
            tvNumber1.setText("0")
            inputQuantity.isEnabled = true
            calculatorIcon.isEnabled = true
            tvNumber1.isFocusable = false
            inputBarcode.postDelayed({
                inputBarcode.requestFocus()
            }, 400)
            true
        } else if (tvNumber1.text.toString().toInt() > 0) {
            // Typing 6 fills and disables the quantity field with 6 and disables the calculator,
            // so each scan is then added with 6.
            fixedQuantity = tvNumber1.text.toString().toInt()
            inputQuantity.setText(fixedQuantity.toString())
            inputQuantity.isEnabled = false
            calculatorIcon.isEnabled = false
            inputBarcode.postDelayed({
                inputBarcode.requestFocus()
            }, 400)
            false
        } else if (tvNumber1.text.toString().toInt() == 0) {
            fixedQuantity = tvNumber1.text.toString().toInt()
            inputQuantity.text.clear()
            inputQuantity.isEnabled = true
            calculatorIcon.isEnabled = true
            tvNumber1.isFocusable = false
            inputBarcode.postDelayed({
                inputBarcode.requestFocus()
            }, 400)
            true
        } else {
            // Negative number entered
            fixedQuantity = 0
            inputQuantity.setText(fixedQuantity.toString())
            inputQuantity.isEnabled = true
            calculatorIcon.isEnabled = true
            tvNumber1.isFocusable = false
            Toast.makeText(fragment.context, "Įveskite teigiamą skaičių", Toast.LENGTH_SHORT).show()
            inputBarcode.postDelayed({
                inputBarcode.requestFocus()
            }, 400)
            true
        }
    } else {
        false
    }
}

/**
 * Gives quantity focus first and then reinstalls both main listeners. requireView throws when
 * there is no view, so this must run while the view exists.
 */
internal fun rebindListeners(inputQuantity: EditText, fragment: ScanFragment, inputBarcode: EditText, pavadinimas: TextView, measure: TextView) {
    inputQuantity.requestFocus()
    fragment.setupBarcodeListener(inputBarcode, inputQuantity, pavadinimas, measure, fragment.requireView())
    fragment.setupQuantityListener(inputBarcode, inputQuantity, pavadinimas, measure, fragment.requireView())
}

/**
 * Builds a Nomenclature from the popup fields and the scanned barcode, posts it and closes the
 * popup without waiting for the result.
 */
internal fun confirmNewNomenclature(sku: EditText, measure: EditText, name: EditText, barcode: String, fragment: ScanFragment, window: PopupWindow, view: View?) {
    val skuText = sku.text.toString()
    val measureText = measure.text.toString()
    val nameText = name.text.toString()


    // Add to the new nomenclatures
    val newNomenclature =Nomenclature(barcode, skuText, "", measureText, nameText, true)
    // The new entry goes into newnomenclatures immediately. nomenclature is set to it, and it
    // joins nomenclatures, only when postNomenclatures reports success. The callbacks come on a
    // network thread, so their work is posted to the main thread.
    newnomenclatures?.add(newNomenclature)
    selectedNomenclature = newNomenclature
    fragment.database.postNomenclatures({
        fragment.activity?.runOnUiThread {
            fragment.nomenclature = newNomenclature
            nomenclatures?.add(newNomenclature)
        }
    }, { error ->
        fragment.activity?.runOnUiThread { Toast.makeText(fragment.context, error.toString(), Toast.LENGTH_SHORT).show() }
    })
    selectedNomenclature = null

    // Close the popup window
    window.dismiss()
}
