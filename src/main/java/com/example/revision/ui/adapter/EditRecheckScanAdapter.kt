/*
 * Shows a list of scans, each with an editable quantity field whose box colour marks it as
 * confirmed, changed or unchanged, and reports confirm and delete requests through the two
 * constructor callbacks. Items come in through ListAdapter, DiffUtil decides which rows rebind,
 * and onBindViewHolder hands each item to ViewHolder.bind. Each holder keeps the last bound item,
 * its text watcher and a baseline quantity, so that rebinding the same scan does not overwrite
 * what the user is typing. Confirmation runs from the button, from an IME action, or from Enter,
 * DPAD centre or Tab on a hardware keyboard.
 */
package com.example.revision.ui.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.revision.R
import com.example.revision.Scan
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Both callbacks receive the adapter position, not the scan id, so the caller must map the
 * position back to its own list. onPatvirtintiClick also gets the quantity parsed from the field
 * at that moment.
 */
class EditRecheckScanAdapter(
    private val onPatvirtintiClick: (Int, Double) -> Unit,
    private val onDeleteClick: (Int) -> Unit
) : ListAdapter<EditRecheckScanAdapter.ScanItem, EditRecheckScanAdapter.ViewHolder>(DIFF_CALLBACK) {

    /**
     * editedQuantity is the value written into the field. isConfirmed and isChanged pick the box
     * colours, and confirmed takes precedence over changed.
     */
    data class ScanItem(
        val scan: Scan,
        val isConfirmed: Boolean,
        val editedQuantity: Double,
        val isChanged: Boolean = false
    )

    companion object {
        /**
         * Rows are matched by scan.id. Contents are compared with data-class equality over all
         * four fields, so a change to any of them, scan included, rebinds the row.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ScanItem>() {
            override fun areItemsTheSame(oldItem: ScanItem, newItem: ScanItem): Boolean {
                return oldItem.scan.id == newItem.scan.id
            }

            override fun areContentsTheSame(oldItem: ScanItem, newItem: ScanItem): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_edit_recheck_scan, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvScanInfo: TextView = itemView.findViewById(R.id.tv_scan_info)
        val inputQuantity: TextInputEditText = itemView.findViewById(R.id.input_quantity)
        val inputQuantityLayout: TextInputLayout = itemView.findViewById(R.id.input_quantity_layout)
        private val buttonPatvirtinti: MaterialButton = itemView.findViewById(R.id.button_patvirtinti)
        private val buttonDelete: android.widget.ImageButton = itemView.findViewById(R.id.button_delete)
        
        /**
         * The item from the previous bind. It is null on the first bind, which makes that bind
         * count as a different item.
         */
        private var currentItem: ScanItem? = null
        private var textWatcher: TextWatcher? = null
        /**
         * scan.quantity captured when this holder first receives a given scan id. It stays the
         * same across later rebinds of that id and is the baseline that typed values are compared
         * against.
         */
        private var originalQuantityWhenLoaded: Double? = null

        fun bind(item: ScanItem) {
            val scan = item.scan
            tvScanInfo.text = "Lokacija/Lentyna: ${scan.location}/${scan.shelf}"

            
            // Whole numbers drop the decimal part, so 5.0 is shown as "5" and 2.5 as "2.5".
            val quantityStr = if (item.editedQuantity % 1 == 0.0) {
                item.editedQuantity.toInt().toString()
            } else {
                item.editedQuantity.toString()
            }

            // Patikrinti, ar tai tas pats elementas ir ar pasikeitė kiekis
            val isDifferentItem = currentItem?.scan?.id != item.scan.id
            val quantityChanged = currentItem?.editedQuantity != item.editedQuantity
            // The field text and focus are read before anything is changed, so the decision below
            // reflects what the user had on screen.
            val currentText = inputQuantity.text?.toString() ?: ""
            val isFocused = inputQuantity.isFocused
            
            currentItem = item
            
            // The colour is chosen from the item flags. Green for confirmed wins even when
            // isChanged is also true.
            if (item.isConfirmed) {
                // Patvirtintas scan'as žaliai
                inputQuantityLayout.setBoxBackgroundColorResource(R.color.recheck_checked_bg)
                inputQuantityLayout.setBoxStrokeColor(
                    androidx.core.content.ContextCompat.getColor(itemView.context, R.color.status_completed_bg)
                )
                inputQuantityLayout.boxStrokeWidth = 3
            } else if (item.isChanged) {
                // Pakeistas scan'as mėlynai (nepatvirtintas)
                inputQuantityLayout.setBoxBackgroundColorResource(R.color.recheck_new_bg)
                inputQuantityLayout.setBoxStrokeColor(
                    androidx.core.content.ContextCompat.getColor(itemView.context, R.color.status_completed_bg)
                )
                inputQuantityLayout.boxStrokeWidth = 2
            } else {
                // Nepakeistas scan'as
                inputQuantityLayout.setBoxBackgroundColorResource(R.color.recheck_existing_bg)
                inputQuantityLayout.setBoxStrokeColor(
                    androidx.core.content.ContextCompat.getColor(itemView.context, R.color.status_started1_bg)
                )
                inputQuantityLayout.boxStrokeWidth = 2
            }
            
            // originalQuantity nustatomas pakeitus item'ą, kitaip lieka nekintantis
            val originalQuantity = if (isDifferentItem) {
                // On a new scan id the baseline is reset to the scan's own quantity.
                originalQuantityWhenLoaded = item.scan.quantity
                item.scan.quantity
            } else {
                // Naudojame originalQuantityWhenLoaded - tai yra originalas iš Scan objekto
                originalQuantityWhenLoaded ?: item.scan.quantity
            }
            
            // Išimti seną TextWatcher prieš atnaujinant laukelį, kad nebūtų cikloš
            textWatcher?.let { inputQuantity.removeTextChangedListener(it) }
            // The previous watcher is removed first, so the setText calls below cannot run a
            // watcher that holds the old item.
            inputQuantity.onFocusChangeListener = null
            
            // This local flag is shared by this bind's watcher and by confirm(), and it suppresses
            // recolouring while the code sets the text itself.
            var isSettingText = false
            
            // Sukurti naują TextWatcher
            textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (isSettingText) return
                    // Atidėti spalvos atnaujinimą
                    inputQuantity.post {
                        // The posted block runs after the edit completes. It exits if the holder
                        // is no longer attached to a position, and it uses the item and
                        // originalQuantity captured by this bind.
                        if (adapterPosition == RecyclerView.NO_POSITION) return@post
                        val text = s?.toString()?.trim() ?: ""
                        // A confirmed row keeps its green box whatever is typed.
                        if (item.isConfirmed) return@post
                        // Partial input such as "-" or "." shows the unchanged colours instead of
                        // failing to parse.
                        if (text.isEmpty() || text == "-" || text == "." || text == "-.") {
                            // Tuščias arba nebaigtas įvesti skaičius – nepakeisto kiekio spalvos
                            inputQuantityLayout.setBoxBackgroundColorResource(R.color.recheck_existing_bg)
                            inputQuantityLayout.setBoxStrokeColor(
                                androidx.core.content.ContextCompat.getColor(itemView.context, R.color.status_started1_bg)
                            )
                            return@post
                        }
                        try {
                            // The comparison is exact. With a baseline of 3.0, typing "3.00"
                            // parses to 3.0 and stays unchanged, while "3.5" turns the box blue.
                            // Unparseable text leaves the colours as they are.
                            val quantityEntry = text.toDouble()
                            // Patikrinti, ar kiekis pasikeitė lyginant su originalQuantity
                            // Lyginame preciziškai
                            if (quantityEntry != originalQuantity && !item.isConfirmed) {
                                // Pakeistas kiekis - mėlynas rėmelis
                                inputQuantityLayout.setBoxBackgroundColorResource(R.color.recheck_new_bg)
                                inputQuantityLayout.setBoxStrokeColor(
                                    androidx.core.content.ContextCompat.getColor(itemView.context, R.color.status_completed_bg)
                                )
                                inputQuantityLayout.boxStrokeWidth = 2
                            } else if (!item.isConfirmed) {
                                // Nepakeistas kiekis
                                inputQuantityLayout.setBoxBackgroundColorResource(R.color.recheck_existing_bg)
                                inputQuantityLayout.setBoxStrokeColor(
                                    androidx.core.content.ContextCompat.getColor(itemView.context, R.color.status_started1_bg)
                                )
                                inputQuantityLayout.boxStrokeWidth = 2
                            }
                        } catch (_: NumberFormatException) {
                        }
                    }
                }
                override fun afterTextChanged(s: Editable?) {}
            }
            
            // The guard is raised before setText, so any text event during the update is ignored.
            isSettingText = true
            
            when {
                // A new scan always overwrites the field and puts the cursor at the end.
                isDifferentItem -> {
                    // Visada užpildyti laukelį editedQuantity verte
                    inputQuantity.setText(quantityStr)
                    inputQuantity.setSelection(quantityStr.length)
                }
                // For the same scan without focus, the text is replaced only if it is empty,
                // unparseable or more than 1e-4 away from editedQuantity. For example, "2.50"
                // against 2.5 is kept as typed. A focused field is never touched, so a rebind does
                // not interrupt typing.
                !isFocused -> {
                    val currentValue = try {
                        if (currentText.isNotEmpty()) currentText.toDouble() else null
                    } catch (_: NumberFormatException) { null }
                    if (currentValue == null || kotlin.math.abs(currentValue - item.editedQuantity) > 1e-4) {
                        inputQuantity.setText(quantityStr)
                        inputQuantity.setSelection(quantityStr.length)
                    }
                }
            }
            
            isSettingText = false
            
            // The watcher is attached only after the text is set, so this bind's own setText never
            // triggers it.
            textWatcher?.let { inputQuantity.addTextChangedListener(it) }

            // Reads the current field text rather than editedQuantity. Empty text does nothing.
            // Unparseable text such as "abc" is replaced with the baseline, for example "4", with
            // the guard raised so the watcher does not recolour.
            fun confirm() {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return
                val text = inputQuantity.text?.toString()?.trim() ?: ""
                if (text.isEmpty()) return
                try {
                    val quantity = text.toDouble()
                    // Passes the current adapter position, which may differ from the position at
                    // bind time.
                    onPatvirtintiClick(position, quantity)
                } catch (e: NumberFormatException) {
                    // Netinkamas formatas – grąžinti originalų kiekį
                    isSettingText = true
                    val backVal = if (originalQuantity % 1.0 == 0.0) originalQuantity.toInt().toString() else originalQuantity.toString()
                    inputQuantity.setText(backVal)
                    isSettingText = false
                }
            }

            buttonPatvirtinti.setOnClickListener {
                confirm()
            }

            // The click is ignored if the holder has no position.
            buttonDelete.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onDeleteClick(position)
                }
            }
            
            // Atnaujinti soft input nustatymus, kad atitiktų fizinės klaviatūros būseną
            val config = itemView.resources.configuration
            // The on-screen keyboard is suppressed on focus only when the device reports a
            // keyboard and that keyboard is not hidden.
            val isHardwareKeyboardAvailable = config.keyboard != android.content.res.Configuration.KEYBOARD_NOKEYS
            val isHardwareKeyboardShown = config.hardKeyboardHidden == android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO
            val isPhysicalKeyboardActive = isHardwareKeyboardAvailable && isHardwareKeyboardShown
            inputQuantity.showSoftInputOnFocus = !isPhysicalKeyboardActive
            // Requests a Done action so the editor listener below receives IME_ACTION_DONE.
            inputQuantity.imeOptions = EditorInfo.IME_ACTION_DONE

            // Ant minkštos klaviatūros – per IME veiksmą ir per Enter
            inputQuantity.setOnEditorActionListener { _, actionId, event ->
                val isDone = actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT
                // The event is null for plain IME actions, so this check only matches real Enter
                // key-down events.
                val isEnter = event?.action == KeyEvent.ACTION_DOWN &&
                        (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                // Returning true consumes the action.
                if (isDone || isEnter) { confirm(); true } else false
            }

            // Fiziniam klaviatūrai – per Enter klavišus ir DPAD/TAB centrą, kad patvirtintų
            inputQuantity.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // Only key-down events are handled, so one press calls confirm() once. Tab and
                // DPAD centre are consumed as well, so they do not move focus.
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_TAB -> {
                        confirm(); true
                    }
                    else -> false
                }
            }
        }
    }
}
