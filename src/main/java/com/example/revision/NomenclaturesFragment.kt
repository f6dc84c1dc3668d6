/*
 * Shows a searchable list of nomenclature items in a RecyclerView and sends the user on to another
 * screen when one is tapped. The fragment fills an inner adapter with the shared `nomenclatures`
 * list, and the search field filters that list on a background dispatcher before swapping the
 * adapter's data and updating the action bar count. A tap stores the item in
 * `selectedNomenclature` and navigates based on `currentLocation`. View references live in
 * nullable fields that are set in onViewCreated and cleared in onDestroyView, so later callbacks
 * reach them through safe calls.
 */
package com.example.revision

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NomenclaturesFragment : Fragment() {

    /**
     * Null before onViewCreated and after onDestroyView. loadNomenclatures then does nothing.
     */
    private var adapter: NomenclatureAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var loadingOverlay: FrameLayout? = null
    private var editorActionListener: TextView.OnEditorActionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_nomenclatures, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recycler_nomenclatures)
        recyclerView?.layoutManager = LinearLayoutManager(context)

        // Initialize adapter BEFORE loading data
        adapter = NomenclatureAdapter(emptyList()) { nomenclature ->
            selectedNomenclature = nomenclature
            // With no current location yet, the user is sent to the location recheck screen first.
            // Otherwise they go straight to the scan screen.
            if (currentLocation == null)
                findNavController().navigate(R.id.action_nomenclaturesFragment_to_recheckLocationsFragment)
            else
                findNavController().navigate(R.id.action_nomenclaturesFragment_to_scanDemo)
        }
        recyclerView?.adapter = adapter

        // Shows the full list at first. A null list is shown as empty.
        loadNomenclatures(nomenclatures)

        val activity = activity as AppCompatActivity
        // The title shows the item count, or 0 when the list is null.
        activity.supportActionBar?.title = "Nomenklatūros:${nomenclatures?.size ?: 0}"

        val searchField = view.findViewById<EditText>(R.id.search_field)
        loadingOverlay = view.findViewById(R.id.loading_overlay)  // Инициализируем overlay

        searchField.imeOptions = EditorInfo.IME_ACTION_DONE
        searchField.requestFocus()

        // Accepts both the IME Done action and a hardware Enter key-down. The event is null for
        // IME actions, hence the safe call. Returning true consumes the action, and false leaves
        // other keys to default handling.
        editorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                val searchText = searchField.text.toString()
                performSearch(searchText)
                return@OnEditorActionListener true
            }
            false
        }

        searchField.setOnEditorActionListener(editorActionListener)

        // Reapplies a previous search text when there is one, so the list opens already filtered.
        if(nomenclatureSearch != ""){
            searchField.setText(nomenclatureSearch)
            performSearch(nomenclatureSearch)
        }
    }

    /**
     * Paired with hideLoading. The overlay stays visible until the search coroutine reaches its
     * Main-thread update.
     */
    private fun showLoading() {
        loadingOverlay?.visibility = View.VISIBLE
        recyclerView?.isEnabled = false
        recyclerView?.isClickable = false
    }

    private fun hideLoading() {
        loadingOverlay?.visibility = View.GONE
        recyclerView?.isEnabled = true
        recyclerView?.isClickable = true
    }

    private fun performSearch(searchText: String) {
        showLoading()

        // The coroutine is tied to the view lifecycle, so it is cancelled if the view is destroyed
        // mid-search. Filtering runs on Dispatchers.Default and the UI update on Main.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                withContext(Dispatchers.Default) {
                    val filteredNomenclatures = searchByCode(searchText)
                    withContext(Dispatchers.Main) {
                        loadNomenclatures(filteredNomenclatures)
                        hideLoading()
                        (activity as AppCompatActivity).supportActionBar?.title =
                            "Nomenklatūros:${filteredNomenclatures.size}"
                    }
                }
            }
        }
    }

    /**
     * Public and null-tolerant. A null list displays as empty.
     */
    fun loadNomenclatures(filtered: List<Nomenclature>?) {
        val displayList = filtered ?: emptyList()

        adapter?.updateData(displayList)
    }

    /**
     * Matches when the text is a case-insensitive substring of code, barcode or name, keeping the
     * original order. An empty search text matches every item, because contains("") is true. For
     * example, "ab" matches the code "XAB1".
     */
    fun searchByCode(searchText: String): List<Nomenclature> {
        var filteredNomenclatures: MutableList<Nomenclature> = mutableListOf()

        // `nomenclatures` must be non-null here, or `!!` throws.
        for (nomenclature in nomenclatures!!) {
            if (nomenclature.code.contains(searchText, ignoreCase = true) ||
                nomenclature.barcode.contains(searchText, ignoreCase = true) ||
                nomenclature.name.contains(searchText, ignoreCase = true))
                filteredNomenclatures.add(nomenclature)
        }
        return filteredNomenclatures
    }

    /**
     * Cuts the text into fixed-size chunks joined by newlines. For example, 65 characters with
     * lineLength 30 give chunks of 30, 30 and 5 characters. lineLength must be above zero, because
     * index advances by it.
     */
    private fun splitTextIntoLines(text: String, lineLength: Int): String {
        val result = StringBuilder()
        var index = 0

        while (index < text.length) {
            val endIndex = minOf(index + lineLength, text.length)
            val line = text.substring(index, endIndex)

            result.append(line).append("\n") // Добавляем разрыв строки после каждой части
            index += lineLength
        }

        // trim also strips leading and trailing whitespace from the whole text, not only the last
        // newline.
        return result.toString().trim() // Убираем последний лишний \n
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener's closure holds searchField, so it is detached and dropped together with
        // the other view references.
        view?.findViewById<EditText>(R.id.search_field)?.setOnEditorActionListener(null)
        editorActionListener = null
        recyclerView?.adapter = null // Обязательно отсоединяем адаптер
        adapter = null
        recyclerView = null
        loadingOverlay = null
    }

    /**
     * Inner so it can use the fragment's splitTextIntoLines. Its own `nomenclatures` field shadows
     * the fragment's list and is replaced wholesale by updateData.
     */
    inner class NomenclatureAdapter(
        private var nomenclatures: List<Nomenclature>,
        private val onItemClick: (Nomenclature) -> Unit
    ) : RecyclerView.Adapter<NomenclatureAdapter.NomenclatureViewHolder>() {

        inner class NomenclatureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val barcodeTextView: TextView = itemView.findViewById(R.id.tv_barcode)
            val measureTextView: TextView = itemView.findViewById(R.id.tv_measure)
            val codeTextView: TextView = itemView.findViewById(R.id.tv_code)
            val nameTextView: TextView = itemView.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NomenclatureViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_nomenclature, parent, false)
            return NomenclatureViewHolder(view)
        }

        override fun onBindViewHolder(holder: NomenclatureViewHolder, position: Int) {
            val nomenclature = nomenclatures[position]

            // Установка текста
            holder.barcodeTextView.text = nomenclature.barcode.replace("\\s+".toRegex(), "")
            // Unknown items get a bold red barcode. The else branch resets the style, because a
            // recycled holder would otherwise keep the red from an earlier item.
            if(nomenclature.unknown) {
                holder.barcodeTextView.setTypeface(null, Typeface.BOLD)
                holder.barcodeTextView.setTextColor(Color.RED)
            } else {
                holder.barcodeTextView.setTypeface(null, Typeface.NORMAL)
                holder.barcodeTextView.setTextColor(Color.BLACK)
            }

            holder.measureTextView.text = nomenclature.measure
            // All whitespace is removed, not just at the ends, so "12 34" shows as "1234".
            holder.codeTextView.text = nomenclature.code.replace("\\s+".toRegex(), "")
            val str = nomenclature.name.trimEnd()
            // Trailing spaces are trimmed before wrapping, so they do not produce a blank last
            // chunk.
            holder.nameTextView.text = splitTextIntoLines(str,30)

            // Set on every bind, so a recycled holder reports the item it currently shows.
            holder.itemView.setOnClickListener { onItemClick(nomenclature) }
        }

        override fun getItemCount() = nomenclatures.size

        fun updateData(newNomenclatures: List<Nomenclature>) {
            nomenclatures = newNomenclatures
            // Rebinds the whole list without per-item change animations.
            notifyDataSetChanged()
        }
    }

    /**
     * Treats two entries as the same item when their barcodes are equal, and as having the same
     * contents when they are equal under equals.
     */
    class NomenclatureDiffCallback(
        private val oldList: List<Nomenclature>,
        private val newList: List<Nomenclature>
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].barcode == newList[newItemPosition].barcode
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }
}
