/*
 * Runs a recheck screen for one location. Each barcode entered is looked up through Database,
 * falling back to the in-memory nomenclatures list, and a quantity then adds an unsaved Scan to
 * newScansRecheck. The list shows server scans from scansRecheck that match
 * currentRecheckLocation, newest first, followed by the unsaved ones. Tapping a row opens a
 * quantity editor fed by leftover and findings calls, and deleting a row removes it and records
 * server ids in deletionScansIds. All of this state lives in shared top-level values, and every
 * change is followed by setupInfo and refreshScanList so the header counters and the adapter stay
 * in step.
 */
package com.example.revision

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.revision.ui.adapter.ScanRecheckAdapter
import com.example.revision.ui.adapter.ScanRecheckAdapter.Item

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.Database

class ScansRecheckFragment : Fragment() {


    /**
     * Assigned in onViewCreated; onDestroyView checks isInitialized before touching it.
     */
    private lateinit var scansRecyclerView: RecyclerView
    /**
     * Created in onViewCreated; refreshScanList does nothing until this is set.
     */
    private lateinit var scanAdapter: ScanRecheckAdapter
    /**
     * Product resolved from the last barcode lookup; addItem needs it and clears it after each
     * addition, so every item needs a fresh lookup.
     */
    var nomenclature: Nomenclature? = null
    val database = Database()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enable options menu
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scans_recheck, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupInfo()

        // Builds a fallback location only when none is set and Database reports a default exists;
        // it reads selectedNomenclature, which must still be non-null here because it is cleared
        // further down in this method.
        if(currentRecheckLocation == null){
            val isDefaultCreated = database.checkDefaultLocation()
            if(isDefaultCreated){
                // Uses id 0, the selected product's barcode and code, and fixed location and shelf
                // strings; matchesCurrentScan later compares server scans against these four
                // fields.
                currentRecheckLocation = Scan(0, selectedNomenclature!!.barcode, selectedNomenclature!!.code, "",0.0,"","00000","000",0, false)
            }
        }

        (this.activity as AppCompatActivity).supportActionBar?.title = "Patikra ${currentRecheckLocation!!.location}"


        val inputBarcode = view.findViewById<EditText>(R.id.input_barcode)
        val inputQuantity = view.findViewById<EditText>(R.id.input_quantity)
        // The adapter below passes each row's Scan and whether it is unsaved, which decides
        // between the local popup path and the server leftover fetch.
        scansRecyclerView = view.findViewById(R.id.recycler_scans)
        // Setup adapter and layout manager for the RecyclerView
        scanAdapter = ScanRecheckAdapter(
            onItemClick = { scan, isNewScan ->
                handleScanSelection(view, scan, isNewScan)
            },
            onDeleteClick = { scan, isNewScan ->
                handleScanDeletion(scan, isNewScan)
            }
        )
        scansRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        scansRecyclerView.adapter = scanAdapter
        refreshScanList()
        val pavadinimas = view.findViewById<TextView>(R.id.label_pavadinimas)
        val measure = view.findViewById<TextView>(R.id.label_measure)
        // One player per view, reused for every over-limit warning and released by the observer
        // below when the view lifecycle ends.
        val mediaPlayer = MediaPlayer.create(context, R.raw.errorsound)
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) mediaPlayer.release() })

        // calculator tool
        val calculatorIcon = view.findViewById<ImageView>(R.id.icon_calculator)
        calculatorIcon.setOnClickListener {
            showCalculatorPopup { resultValue ->
                // Put the result from the popup into inputQuantity
                inputQuantity.setText(resultValue.toString())
            }
        }

        // Posted so focus and the soft keyboard are requested after the view is attached and laid
        // out.
        inputBarcode.post {
            inputBarcode.requestFocus()
            // Show the keyboard directly
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(inputBarcode, InputMethodManager.SHOW_IMPLICIT)
        }

        // A touch outside the focused barcode field hides the keyboard and drops focus; returning
        // false lets the touch continue to child views.
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val editText = view.findViewById<EditText>(R.id.input_barcode)
                if (editText.isFocused) {
                    val editTextRect = Rect()
                    editText.getGlobalVisibleRect(editTextRect)
                    if (!editTextRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        hideKeyboard(editText)
                        editText.clearFocus()
                    }
                }
            }
            false
        }

        inputBarcode.imeOptions = EditorInfo.IME_ACTION_DONE

        inputBarcode.setOnEditorActionListener { _, actionId, event ->

            val isEnterPressed = actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)

            // Clearing first means addItem refuses to add if neither the server nor the offline
            // lookup finds the barcode.
            if(isEnterPressed) {
                nomenclature = null
                database.fetchProjectNomenclature(
                    inputBarcode.text.toString(),
                    { foundList ->
                        val found = foundList.first()
                        // Only the first match from the server list is used.
                        nomenclature = found
                        pavadinimas.text = found.name
                        measure.text = found.measure
                        inputQuantity.requestFocus()
                    },
                    { _ ->
                        // Fall back to the locally stored nomenclatures
                        getNomenclatureOffline(inputBarcode.text.toString())
                        // The offline lookup leaves nomenclature null when nothing matches, so the
                        // labels are blanked in that case.
                        pavadinimas.text = nomenclature?.name ?: ""
                        measure.text = nomenclature?.measure ?: ""
                        inputQuantity.requestFocus()
                    }
                )

                true // Consume the event
            } else {
                false // Don't consume
            }
        }

        // A product handed over from another screen is used once: its barcode is filled in, the
        // hand-off is cleared, and a synthetic Enter press reaches the editor-action listener
        // above so the lookup runs as if the user pressed it.
        if(selectedNomenclature !== null){
            inputBarcode.setText(selectedNomenclature!!.barcode)
            selectedNomenclature = null
            inputBarcode.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            inputBarcode.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        }


        inputQuantity.imeOptions = EditorInfo.IME_ACTION_DONE

        // Focusing the quantity field with no barcode sends the user back to the barcode field,
        // keeping entry in barcode-then-quantity order.
        inputQuantity.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && v != null) {
                // Check if barcode field is empty
                if(inputBarcode.text.toString().isEmpty()) {
                    inputBarcode.requestFocus()
                    inputBarcode.post {
                        // Show the keyboard directly
                        val imm =
                            v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(inputBarcode, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            }
        }

        inputQuantity.setOnEditorActionListener { _, actionId, event ->
            val isEnterPressed = actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)

            if (isEnterPressed) {
               // Both fields must be filled; for example 60000 is replaced with 50000 with a sound
               // and a toast, and nothing is added until Enter is pressed again.
               if(inputQuantity.text.toString().isNotEmpty()&&inputBarcode.text.toString().isNotEmpty()){
                   if(inputQuantity.text.toString().toDouble() > 50000)
                   {
                       // A stopped MediaPlayer must be prepared again before it can start, so
                       // stop, prepare and start restart the sound even if it is already playing.
                       mediaPlayer.stop() // Stop if already playing
                       mediaPlayer.prepare()
                       mediaPlayer.start()
                       inputQuantity.setText("50000")
                       Toast.makeText(context, "Pasiekėte kiekio limitą!", Toast.LENGTH_SHORT)
                           .show()
                       return@setOnEditorActionListener true;
                   }
                   else
                   {
                       if(inputBarcode.text.toString().isNotEmpty()&&inputQuantity.text.toString().isNotEmpty()) {
                           // After adding, every input and label is cleared and focus returns to
                           // the barcode field after 300 ms for the next scan.
                           addItem(inputQuantity.text.toString().toDouble())
                           inputBarcode.text.clear()
                           inputQuantity.text.clear()
                           pavadinimas.setText("")
                           measure.setText("")

                           inputBarcode.postDelayed({
                               inputBarcode.requestFocus()
                           }, 300)

                       }
                   }
               }
                else if(inputBarcode.text.toString().isEmpty()) {
                   inputBarcode.postDelayed({
                       inputBarcode.requestFocus()
                   }, 300)
               }
                true
            } else {
                false
            }
        }

        val btnPlus = view.findViewById<Button>(R.id.btn_plus)
        val btnMinus = view.findViewById<Button>(R.id.btn_minus)
        val tv_number = view.findViewById<TextView>(R.id.tv_number)
        // Shows the shared currentShelf, which the plus and minus buttons and the editor below
        // keep in sync.
        tv_number.text = currentShelf
        tv_number.imeOptions = EditorInfo.IME_ACTION_DONE

        // The shelf field becomes focusable only on a tap, so it does not take focus away from the
        // barcode field otherwise.
        tv_number.setOnClickListener {
            tv_number.isFocusable = true
            tv_number.isFocusableInTouchMode = true
            tv_number.requestFocus()
        }

        tv_number.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                tv_number.isFocusable = false
                val currentNumber = tv_number.text.toString().toIntOrNull()

                // Any text is stored as currentShelf, but only a non-negative integer sends focus
                // on to the barcode field; a non-numeric value is kept and later makes plus and
                // minus show a toast.
                if(currentNumber != null && currentNumber >= 0){
                    currentShelf = tv_number.text.toString()
                    inputBarcode.postDelayed({
                        inputBarcode.requestFocus()
                    }, 300)
                }
                else {
                    currentShelf = tv_number.text.toString()
                }
                true
            } else {
                false
            }
        }



        btnPlus.setOnClickListener {
            // For example "3" becomes "4"; text that is not an integer is left as it is.
            val currentNumber = currentShelf.toIntOrNull()
            if (currentNumber == null) {
                Toast.makeText(context, "Lentyna turi būti tik skaičiai", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            currentShelf = (currentNumber + 1).toString()
            tv_number.text = currentShelf
        }

        btnMinus.setOnClickListener {
            val currentNumber = currentShelf.toIntOrNull()
            if (currentNumber == null) {
                Toast.makeText(context, "Lentyna turi būti tik skaičiai", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Counting down stops at 1, so "2" becomes "1" and "1" stays "1".
            if (currentNumber > 1) { // prevent going below 1
                currentShelf = (currentNumber - 1).toString()
                tv_number.text = currentShelf
            }
        }

        // Get references to the three info label TextViews
        val label1 = view.findViewById<TextView>(R.id.tv_label1)
        val label2 = view.findViewById<TextView>(R.id.tv_label2)
        val label3 = view.findViewById<TextView>(R.id.tv_label3)


        // Create the click listener with the collapse/expand logic
        val onLabelClick = View.OnClickListener {


            // Each header label toggles between the compact list and the full entry form.
            toggleExpanded(inputBarcode, inputQuantity, pavadinimas, measure, calculatorIcon,
                            btnPlus, btnMinus, tv_number, scansRecyclerView)

        }

        // Assign the listener to all three labels
        label1.setOnClickListener(onLabelClick)
        label2.setOnClickListener(onLabelClick)
        label3.setOnClickListener(onLabelClick)


    }

    /**
     * Tracks which of the two layouts toggleExpanded last applied; starts with the form visible.
     */
    private var isExpanded = false
    /**
     * Hides every input control and stretches the list to MATCH_PARENT, or shows them again and
     * returns the list to WRAP_CONTENT; assigning layoutParams back is what makes the new height
     * take effect.
     */
    private fun toggleExpanded(inputBarcode: EditText, inputQuantity: EditText, pavadinimas: TextView, measure: TextView, calculatorIcon: ImageView,
                               btnPlus: Button, btnMinus: Button, tv_number: TextView, recyclerView: RecyclerView) {
       if(!isExpanded){
            inputBarcode.visibility = View.GONE
           inputQuantity.visibility = View.GONE
           pavadinimas.visibility = View.GONE
           measure.visibility = View.GONE
           calculatorIcon.visibility = View.GONE
           btnPlus.visibility = View.GONE
           btnMinus.visibility = View.GONE
           tv_number.visibility = View.GONE
           val params = recyclerView.layoutParams
           params.height = ViewGroup.LayoutParams.MATCH_PARENT
           recyclerView.layoutParams = params

            isExpanded = true
        }
        else{
            inputBarcode.visibility = View.VISIBLE
           inputQuantity.visibility = View.VISIBLE
           pavadinimas.visibility = View.VISIBLE
           measure.visibility = View.VISIBLE
           calculatorIcon.visibility = View.VISIBLE
           btnPlus.visibility = View.VISIBLE
           btnMinus.visibility = View.VISIBLE
           tv_number.visibility = View.VISIBLE
           val params = recyclerView.layoutParams
           params.height = ViewGroup.LayoutParams.WRAP_CONTENT
           recyclerView.layoutParams = params

            isExpanded = false
        }
    }

    /**
     * Fills the three header counters from getItems, getScansCount and getScansQuantity; the views
     * are looked up each time, so a call made without a view changes nothing.
     */
    private fun setupInfo(){
        val tvBarcodes = view?.findViewById<TextView>(R.id.tv_label1)
        val tvPositions = view?.findViewById<TextView>(R.id.tv_label2)
        val tvQuantity = view?.findViewById<TextView>(R.id.tv_label3)

        tvPositions?.text = "Eilučių: ${getScansCount()}"
        tvQuantity?.text = "Kiekis: ${getScansQuantity()}"
        tvBarcodes?.text = "Prekių: ${getItems()}"
    }

    /**
     * Counts distinct barcodes among the server scans matching currentRecheckLocation plus all
     * unsaved scans. A barcode present in both is counted once.
     */
    private fun getItems(): Int{
        // For example, matching server scans with barcodes A, A and unsaved scans A, B give a set
        // of A and B, so the result is 2.
        val uniqueBarcodes = mutableSetOf<String>()
        // Add server barcodes to the set
        scansRecheck!!.forEach { localScan ->
            if(matchesCurrentScan(localScan)) {

                // Add to set (automatically handles duplicates)
                uniqueBarcodes.add(localScan.barcode)
            }
        }

        newScansRecheck.forEach { unsavedScan ->
            // Only add if not already in the set (from server data)
            if (!uniqueBarcodes.contains(unsavedScan.barcode)) {
                uniqueBarcodes.add(unsavedScan.barcode)
            }
        }

        // Return the size of the set
        return uniqueBarcodes.size
    }

    /**
     * Server scans count only when they match currentRecheckLocation; every unsaved scan counts.
     */
    private fun getScansCount(): Int{
        // For example, two matching server scans plus three unsaved ones give 5, whatever their
        // locations.
        var scanCount = 0
        scansRecheck!!.forEach { localScan ->
            if(matchesCurrentScan(localScan)) {
                scanCount++
            }
        }

        newScansRecheck.forEach { unsavedScan ->
                scanCount++
        }
        return scanCount
    }

    /**
     * Each quantity is cut to an integer before summing, so 1.5 and 2.5 give 1 + 2 = 3.
     */
    private fun getScansQuantity(): Int{
        var scansQuantity = 0
        scansRecheck!!.forEach { localScan ->
            if(matchesCurrentScan(localScan)) {
                scansQuantity += localScan.quantity.toInt()
            }
        }

        newScansRecheck.forEach { unsavedScan ->
                scansQuantity += unsavedScan.quantity.toInt()
        }
        return scansQuantity
    }

    /**
     * Does nothing but show a toast when no product was resolved; otherwise it builds the Scan
     * inside a coroutine on the main dispatcher.
     */
    private fun addItem(quantity: Double) {
        if (nomenclature == null) {
            Toast.makeText(context, "Klaida", Toast.LENGTH_SHORT).show()
            return
        }

        // Dispatchers.Main runs the list change and the following UI refresh on the UI thread.
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        coroutineScope.launch {
            // Add item to local array
            val item = Scan(
                id = 0,
                barcode = nomenclature!!.barcode,
                code = nomenclature!!.code,
                description = nomenclature!!.name,
                quantity = quantity,
                measure = nomenclature!!.measure,
                location = currentRecheckLocation!!.location,
                shelf = currentShelf,
                scan_nr = if(isSwitched) 2 else 1,
                recheck = false,
            )
            // The new Scan has id 0, takes its location from currentRecheckLocation and its shelf
            // from currentShelf, and gets scan_nr 2 when isSwitched is set, otherwise 1.
            newScansRecheck.add(item)
                nomenclature = null
                setupInfo()
                refreshScanList()
            }
        }


    /**
     * Uses the given view's window token, so the view must still be attached.
     */
    private fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clear any data that shouldn't persist
        nomenclature = null
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter lets the adapter be released with the view; the guard covers a
        // view destroyed before onViewCreated assigned the list.
        if (::scansRecyclerView.isInitialized) {
            scansRecyclerView.adapter = null
        }
    }

    /**
     * Walks the whole list without stopping, so with duplicate barcodes the last match wins; with
     * no match nomenclature keeps its previous value, which the barcode handler has already set to
     * null.
     */
    internal fun getNomenclatureOffline(barcode: String) {
        for(item in nomenclatures!!){
            if(item.barcode == barcode){
                nomenclature = item
            }
        }
    }

    // Your calculator function to show the popup
    private fun showCalculatorPopup(onResult: (Double) -> Unit) {
        // The popup is created focusable so its field can take keyboard input, and it is centred
        // on the window's root view.
        val popupView = LayoutInflater.from(requireContext()).inflate(R.layout.popup_calculator, null)
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        popupWindow.showAtLocation(
            requireActivity().window?.decorView?.rootView ?: requireView(), Gravity.CENTER, 0, 0
        )

        // Find your views inside the popup layout
        val textResult: EditText = popupView.findViewById(R.id.input_value)

        popupView.post {
            textResult.requestFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(textResult, InputMethodManager.SHOW_IMPLICIT)
        }
        val buttonAdd: Button = popupView.findViewById(R.id.button_add)
        val buttonSubtract: Button = popupView.findViewById(R.id.button_subtract)
        val buttonMultiply: Button = popupView.findViewById(R.id.button_multiply)
        val buttonOk: Button = popupView.findViewById(R.id.button_ok)

        // When "+" is clicked, add "+" to textResult
        buttonAdd.setOnClickListener {
            // Operator buttons only append text; the expression is evaluated once, on OK or Enter.
            textResult.setText(textResult.text.toString() + "+")
            textResult.setSelection(textResult.text.length)
        }

        // When "-" is clicked, add "-" to textResult
        buttonSubtract.setOnClickListener {
            textResult.setText(textResult.text.toString() + "-")
            textResult.setSelection(textResult.text.length)
        }

        // When "*" is clicked, add "*" to textResult
        buttonMultiply.setOnClickListener {
            textResult.setText(textResult.text.toString() + "*")
            textResult.setSelection(textResult.text.length)
        }

        // When "OK" is clicked, calculate and trigger the callback
        buttonOk.setOnClickListener {
            // Passes the evaluated number back to the caller, which writes it into the quantity
            // field, then closes the popup.
            val textExpression = textResult.text.toString()
            val resultValue = evaluateExpression(textExpression)

            onResult(resultValue)
            popupWindow.dismiss()


        }

        // When the ENTER key is pressed, do the same as OK
        textResult.setOnEditorActionListener { _, _, event ->
            // Check if the event is not null and is an ENTER key press
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only a key event with ENTER triggers this; an IME action that comes with a null
                // event returns false.
                val textExpression = textResult.text.toString()
                val resultValue = evaluateExpression(textExpression)

                onResult(resultValue)
                popupWindow.dismiss()
                true // Return true because we consumed the event
            } else {
                false // Not the ENTER key, pass it on
            }
        }
    }

    // Evaluates a +, -, * expression strictly from left to right
    private fun evaluateExpression(expression: String): Double {
        // Spaces are removed first so tokens come out as bare numbers and operators.
        val cleanExpression = expression.replace(" ", "")
        // The look-behind and look-ahead split around each +, - or * and keep the operator as its
        // own token, so "2+3*4" becomes 2, +, 3, *, 4.
        val tokens = cleanExpression.split("(?<=[-+*])|(?=[-+*])".toRegex())
        // Starting from 0 with '+' makes the first number become the total.
        var total = 0.0
        var currentOperation = '+'
        for (token in tokens) {
            // Empty tokens can appear where splits meet, for example at the start of the string.
            if (token.isEmpty()) continue
            if (token[0].isDigit()) {
                val number = token.toDouble()
                // Operators apply strictly left to right with no precedence: "2+3*4" gives
                // (0+2+3)*4 = 20, not 14.
                when (currentOperation) {
                    '+' -> total += number
                    '-' -> total -= number
                    '*' -> total *= number
                }
            } else {
                // The last operator seen before a number is the one applied, so "5--2" gives 5-2 =
                // 3.
                currentOperation = token[0]
            }
        }
        return total
    }

    // this section is responsible for finding recheck scans
    private fun matchesCurrentScan(scan: Scan): Boolean {
        // With no current location nothing matches; otherwise location, shelf, barcode and code
        // must all be equal, while id and quantity are not compared.
        val target = currentRecheckLocation ?: return false
        return scan.location == target.location &&
            scan.shelf == target.shelf &&
            scan.barcode == target.barcode &&
            scan.code == target.code
    }

    private fun refreshScanList(highlightScanId: Int? = null) {
        // Can be called before onViewCreated builds the adapter, so it returns quietly until then.
        if (!::scanAdapter.isInitialized) {
            return
        }

        val items = mutableListOf<Item>()
        val serverItems = scansRecheck
            ?.filter { matchesCurrentScan(it) }
            ?: emptyList()

        // Server scans are shown in reverse stored order, then unsaved ones in insertion order;
        // for server scans s1, s2 and unsaved n1 the list reads s2, s1, n1.
        serverItems.asReversed().forEach { scan ->
            val isHighlight = highlightScanId != null && scan.id == highlightScanId
            // Only the server scan whose id equals highlightScanId is highlighted, which is how an
            // edited row is marked.
            items.add(Item(scan, isNew = false, highlight = isHighlight))
        }

        // Unsaved scans are always highlighted, which sets them apart from server rows.
        newScansRecheck.forEach { scan ->
            items.add(Item(scan, isNew = true, highlight = true))
        }

        scanAdapter.submitList(items)
    }

    /**
     * Removal uses equality with the given Scan; a server scan also has its id queued in
     * deletionScansIds, so it leaves the list and stays marked for deletion.
     */
    private fun handleScanDeletion(scan: Scan, isNew: Boolean) {
        if (isNew) {
            newScansRecheck.remove(scan)
        } else {
            scansRecheck?.remove(scan)
            deletionScansIds.add(scan.id)
        }
        // Counters and list are rebuilt because both read the lists just changed.
        setupInfo()
        refreshScanList()
    }

    private fun handleScanSelection(view: View, scan: Scan, isNew: Boolean) {
        Log.d("ScansRecheckFragment", "handleScanSelection called - isNew: $isNew, scan: ${scan.barcode}")
        // Unsaved scans have no server record, so the editor opens at once with a leftover of 0.0.
        if (isNew) {
            Log.d("ScansRecheckFragment", "New scan, showing popup directly")
            // Make sure we're on the UI thread
            activity?.runOnUiThread {
                showPopupWindowEditQuantity(view, scan, 0.0)
            } ?: Log.e("ScansRecheckFragment", "Activity is null, cannot show popup")
            return
        }

        Log.d("ScansRecheckFragment", "Fetching scan leftover for scan.id: ${scan.id}")
        // Server scans first fetch their leftover by id; when that fails the editor still opens
        // with 0.0 and a toast.
        database.fetchScanLeftover(
            scan.id,
            onSuccess = { leftover ->
                Log.d("ScansRecheckFragment", "Got leftover: $leftover")
                // Make sure we're on the UI thread
                activity?.runOnUiThread {
                    showPopupWindowEditQuantity(view, scan, leftover)
                } ?: Log.e("ScansRecheckFragment", "Activity is null in onSuccess, cannot show popup")
            },
            onError = { message ->
                Log.e("ScansRecheckFragment", "Error fetching leftover: $message")
                // Make sure we're on the UI thread
                activity?.runOnUiThread {
                    showPopupWindowEditQuantity(view, scan, 0.0)
                    Toast.makeText(context, "Skenavimas neturi buh. likučio", Toast.LENGTH_SHORT).show()
                } ?: Log.e("ScansRecheckFragment", "Activity is null in onError, cannot show popup")
            }
        )
    }

    /**
     * Shows an editor for one scan's quantity with its leftover, findings total and difference,
     * and applies the new value to whichever list holds the scan.
     */
    private fun showPopupWindowEditQuantity(view: View, scan: Scan, leftover: Double) : Boolean {
        Log.d("ScansRecheckFragment", "showPopupWindowEditQuantity called")
        
        // Check if activity is still valid
        val activityContext = activity
        // Callbacks from the fetches can arrive after the fragment has left its activity, so the
        // popup is skipped then.
        if (activityContext == null) {
            Log.e("ScansRecheckFragment", "Activity is null")
            return false
        }
        
        Log.d("ScansRecheckFragment", "Inflating popup layout")
        val inflater: LayoutInflater = LayoutInflater.from(activityContext)
        // Inflation failures are caught and reported with a toast, and no popup is shown.
        val popupView: View = try {
            val result = inflater.inflate(R.layout.popup_edit_quantity_recheck, null)
            if (result == null) {
                Log.e("ScansRecheckFragment", "Popup inflation returned null")
                Toast.makeText(requireContext(), "Klaida atidarant langą", Toast.LENGTH_SHORT).show()
                return false
            }
            Log.d("ScansRecheckFragment", "Popup inflated successfully")
            result
        } catch (e: Exception) {
            Log.e("ScansRecheckFragment", "Error inflating popup", e)
            e.printStackTrace()
            Toast.makeText(requireContext(), "Klaida atidarant langą: ${e.message}", Toast.LENGTH_SHORT).show()
            return false
        }

        val quantityEditText = popupView.findViewById<EditText>(R.id.quantityEditText)
        val tv_barcode: TextView = popupView.findViewById(R.id.tv_barcode)
        val tv_code: TextView = popupView.findViewById(R.id.tv_code)
        val tv_description: TextView = popupView.findViewById(R.id.tv_description)
        val tv_measure: TextView = popupView.findViewById(R.id.tv_measure)
        val tv_location: TextView = popupView.findViewById(R.id.tv_location)
        val tv_leftover: TextView = popupView.findViewById(R.id.tv_leftover)
        val tv_difference: TextView = popupView.findViewById(R.id.tv_difference)
        val buttonPatvirtinti: Button = popupView.findViewById(R.id.button_patvirtinti)
        // Filled by the findings callback; the difference shown is leftover minus this total.
        var sum = 0.0

        tv_barcode.text = "Bar.:" + scan.barcode
        tv_code.text = "Kodas:" + scan.code
        tv_description.text = "Pav.:" + scan.description
        tv_measure.text = "Mat.:" + scan.measure
        tv_location.text = ""
        // tv_location is reused further down to show the findings total.
        tv_leftover.text = "Buh.: $leftover"

        //fetch scans quantity after placing them
        database.fetchScanFindings(scan.id,
            { findings ->
                sum = findings.sumOf { it.quantity }
                // For example, a leftover of 10 with findings of 3 and 4 shows a total of 7 and a
                // difference of 3.
                tv_location.text = "Kiekis: $sum"
                tv_difference.text = "Skirtumas: ${leftover - sum}"
            },
            { message ->
                Log.e("ScansRecheckFragment", "Error fetching scan findings: $message")
            })


        // Create the popup window AFTER inflating the view
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

        // Show the popup window
        var makeEditQuantity = false
        Log.d("ScansRecheckFragment", "Attempting to show popup")
        // Shows the popup on the activity's root view and falls back to the fragment's view if
        // that throws.
        try {
            // Try to show at location using window decor view
            val windowDecorView = activityContext.window?.decorView?.rootView
            val targetView = windowDecorView ?: view.rootView
            Log.d("ScansRecheckFragment", "Showing popup at location")
            popupWindow.showAtLocation(targetView, Gravity.CENTER, 0, 0)
            Log.d("ScansRecheckFragment", "Popup showAtLocation called")
        } catch (e: Exception) {
            Log.e("ScansRecheckFragment", "Error showing popup", e)
            e.printStackTrace()
            // Fallback: try to show anchored to the view
            try {
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
                Log.d("ScansRecheckFragment", "Popup shown with fallback view")
            } catch (e2: Exception) {
                Log.e("ScansRecheckFragment", "Error with fallback view", e2)
                e2.printStackTrace()
            }
        }

        // Posted so the text, cursor and keyboard are set after the popup is on screen.
        popupView.post {

            // Pre-fill the EditText with the current quantity
            val currentQuantity = scan.quantity
            // Whole numbers drop their decimal part, so 5.0 shows as "5" while 2.5 stays "2.5".
            val displayText = if (currentQuantity % 1 == 0.0) {
                currentQuantity.toInt().toString()
            } else {
                "$currentQuantity"
            }
            quantityEditText.setText(displayText)
            quantityEditText.requestFocus()
            quantityEditText.setSelection(displayText.length)

            // Show the keyboard directly
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(quantityEditText, InputMethodManager.SHOW_IMPLICIT)

        }

        quantityEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Enter or Done runs the same path as the confirm button.
        quantityEditText.setOnEditorActionListener { _, actionId, event ->
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                // Trigger the button click programmatically to reuse your logic
                buttonPatvirtinti.performClick()
                true // Consume the event
            } else {
                false
            }
        }

        buttonPatvirtinti.setOnClickListener {
            // Text that is not a number leaves the popup open and changes nothing.
            val newQuantity = quantityEditText.text.toString().toDoubleOrNull() ?: return@setOnClickListener
            Toast.makeText(requireContext(), "Kiekis atnaujintas sekmingai!", Toast.LENGTH_LONG).show()
            var highlightId: Int? = null
            var isOldScan = false
            // Every server scan equal to the edited one gets the new quantity and the recheck
            // flag, and its id becomes the highlight; the current location's quantity is updated
            // too.
            scansRecheck?.forEach { oldScan ->
                if (oldScan == scan) {
                     currentRecheckLocation?.quantity = newQuantity
                     oldScan.quantity = newQuantity
                     oldScan.recheck = true
                      highlightId = oldScan.id
                      isOldScan = true
                }
            }
            // Only when no server scan matched is the unsaved list searched, and its first equal
            // entry is updated.
            if (!isOldScan) {
                newScansRecheck.find { it == scan }?.apply {
                    this.quantity = newQuantity
                }
            }

            // Rebuilds the list to show the new quantity and highlight the edited server row, then
            // closes the popup and refreshes the counters.
            refreshScanList(highlightId)
            popupWindow.dismiss()
            makeEditQuantity = true
            setupInfo()
        }

        return makeEditQuantity
    }

}
