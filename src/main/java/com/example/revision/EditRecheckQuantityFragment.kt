/*
 * Shows one recheck location from `currentRecheckLocation` and lists every `scansRecheck` entry
 * with the same code, where the user can set a new quantity or delete a scan, while labels show
 * the total, the fetched leftover and their difference. `onViewCreated` binds the header and the
 * adapter, then fetches the leftover and, whatever its outcome, the findings; only then does it
 * fill the table and totals. The adapter callbacks edit the shared `scansRecheck` and
 * `deletionScansIds` along with `fetchedFindings` and the local `scanItems`, then refresh the
 * totals. `scanAdapter` must exist before `loadScansRecheckToTable` runs, which the fetch chain
 * ensures.
 */
package com.example.revision

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.revision.ui.adapter.EditRecheckScanAdapter
import unnamed.Database

class EditRecheckQuantityFragment : Fragment() {

    private lateinit var tvTotalQuantity: TextView
    private lateinit var tvLeftover: TextView
    private lateinit var tvDifference: TextView

    private lateinit var tvBarcode: TextView
    private lateinit var tvCode: TextView
    private lateinit var tvDescription: TextView
    private lateinit var tvMeasure: TextView

    private lateinit var scansRecyclerView : RecyclerView
    private lateinit var scanAdapter: EditRecheckScanAdapter
    /**
     * Row data in adapter order; callbacks look items up by adapter position, so every change here
     * is followed by a fresh `submitList` to keep both in step.
     */
    private val scanItems = mutableListOf<EditRecheckScanAdapter.ScanItem>()

    private val database = Database()
    /**
     * Stays 0.0 until the leftover fetch succeeds, and is reset to 0.0 if it fails.
     */
    private var leftover: Double = 0.0

    /**
     * Recomputes the totals on the view's message queue. Example: matching scans of 2.5 and 1.0
     * with a leftover of 4.0 show 3.50 and -0.50.
     */
    fun updateCalculations() {
        view?.post {
            // When the view is gone or the fragment is not resumed, this update is dropped, not
            // deferred; totals change only on a later call.
            if (!isAdded || !isResumed) return@post

            // Sums every matching scan, whether rechecked or not.
            val totalQuantity = scansRecheck!!
                .filter { it.code == currentRecheckLocation!!.code }
                .sumOf { it.quantity }
            tvTotalQuantity.text = "Iš viso: ${"%.2f".format(totalQuantity)}"

            val differenceQuantity = totalQuantity - leftover
            tvDifference.text = "Skirt.: ${"%.2f".format(differenceQuantity)}"
        }
    }

    /**
     * Replaced as a whole by each findings fetch; edit and delete callbacks patch it in place by
     * id.
     */
    var fetchedFindings: MutableList<Scan> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_edit_recheck_quantity, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If there is no location, it leaves before any view is bound, so the lateinit fields stay
        // uninitialized on this path.
        val location = currentRecheckLocation
        if (location == null) {
            Toast.makeText(context, "Klaida: nėra skenavimo", Toast.LENGTH_SHORT).show()
            findNavController().popBackStack()
            return
        }
        (activity as AppCompatActivity).supportActionBar?.title = "Patikra ${location.location}"

        tvTotalQuantity = view.findViewById(R.id.tv_total_quantity)
        tvLeftover = view.findViewById(R.id.tv_leftover)
        tvDifference = view.findViewById(R.id.tv_difference)

        tvBarcode = view.findViewById(R.id.tv_barcode)
        tvCode = view.findViewById(R.id.tv_code)
        tvDescription = view.findViewById(R.id.tv_description)
        tvMeasure = view.findViewById(R.id.tv_measure)

        tvBarcode.text = "Bar.: ${location.barcode}"
        tvCode.text = "Kodas: ${location.code}"
        tvDescription.text = "Pav.: ${location.description}"
        tvMeasure.text = "Mat.: ${location.measure}"

        scansRecyclerView = view.findViewById(R.id.recycler_scans)
        // Both callbacks get an adapter position; the size check skips positions beyond the
        // current list.
        scanAdapter  = EditRecheckScanAdapter(
            onPatvirtintiClick = { position, newQty ->
                // Find the Scan object in scansRecheck with matching id, set recheck = true
                if (position < scanItems.size) {
                    val item = scanItems[position]
                    val scan = item.scan

                    // `scansRecheck` entries match by id alone, but `fetchedFindings` entries must
                    // match both id and code to get the new quantity.
                    scansRecheck?.forEach { s ->
                        if (s.id == scan.id) {
                            s.quantity = newQty
                            s.recheck = true

                            // Update fetchedFindings as well
                            fetchedFindings.forEach { f ->
                                if (f.id == scan.id && f.code == scan.code) {
                                    f.quantity = newQty
                                }
                            }
                        }
                    }

                    // The row's own scan gets `newQty` even if no `scansRecheck` entry matched.
                    scan.quantity = newQty

                    // Update UI, mark as recheck
                    scanItems[position] = item.copy(
                        item.scan,
                        true,
                        newQty,
                        true
                    )

                    // `toList` hands the adapter a snapshot, so later edits to `scanItems` don't
                    // alter the list it holds.
                    scanAdapter.submitList(scanItems.toList())
                    Toast.makeText(context, "Kiekis atnaujintas sekmingai!", Toast.LENGTH_SHORT).show()

                    // Recalculate totals for UI
                    updateCalculations()
                }
            },
            onDeleteClick = { position ->
                if (position < scanItems.size) {
                    val item = scanItems[position]
                    val scan = item.scan

                    // The id goes into the shared `deletionScansIds` before any local list drops
                    // the scan.
                    deletionScansIds.add(scan.id)

                    // Later rows shift down one position, which the resubmitted list reflects.
                    scanItems.removeAt(position)
                    scanAdapter.submitList(scanItems.toList())

                    scansRecheck?.removeAll { it.id == scan.id }
                    fetchedFindings.removeAll { it.id == scan.id }

                    // Update totals
                    updateCalculations()

                    Toast.makeText(context, "Skenavimas pašalintas", Toast.LENGTH_SHORT).show()
                }
            }
        )

        scansRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        scansRecyclerView.adapter = scanAdapter

        // The findings request is nested in both outcomes, so the table and totals load even when
        // the leftover or findings fetch fails.
        database.fetchScanLeftover(
            scanId = location.id,
            onSuccess = { fetchedQuantity: Double ->
                leftover = fetchedQuantity
                tvLeftover.text = "Buh.: ${String.format("%.2f", leftover)}"

                // Fetch findings
                database.fetchScanFindings(
                    scanId = location.id,
                    onSuccess = { findings ->
                        fetchedFindings = findings.toMutableList()
                        loadScansRecheckToTable()
                        updateCalculations()
                    },
                    onError = {
                        Toast.makeText(context, "Klaida gaunant duomenis", Toast.LENGTH_SHORT).show()
                        fetchedFindings = mutableListOf()
                        loadScansRecheckToTable()
                        updateCalculations()
                    }
                )
            },
            onError = {
                leftover = 0.0
                tvLeftover.text = "Buh.: 0"

                // Even on error, proceed to findings
                database.fetchScanFindings(
                    scanId = location.id,
                    onSuccess = { findings ->
                        fetchedFindings = findings.toMutableList()
                        loadScansRecheckToTable()
                        updateCalculations()
                    },
                    onError = {
                        Toast.makeText(context, "Klaida gaunant duomenis", Toast.LENGTH_SHORT).show()
                        fetchedFindings = mutableListOf()
                        loadScansRecheckToTable()
                        updateCalculations()
                    }
                )
            }
        )
    }

    /**
     * Rebuilds rows only from `scansRecheck`, not from `fetchedFindings`, and resets every row's
     * flags to false.
     */
    fun loadScansRecheckToTable() {
        scanItems.clear()
        // Filter list by the code of currentRecheckLocation
        val filteredScans = scansRecheck?.filter { it.code == currentRecheckLocation!!.code }.orEmpty()

        // Add scans, marked as isRechecked = false
        filteredScans.forEach { scan ->
            scanItems.add(
                EditRecheckScanAdapter.ScanItem(
                    scan,
                    false,
                    scan.quantity,
                    false
                )
            )
        }
        scanAdapter.submitList(scanItems.toList())
    }

    /**
     * The adapter is detached so the RecyclerView no longer holds it after the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The check covers the early return in `onViewCreated`, where the RecyclerView is never
        // assigned.
        if (::scansRecyclerView.isInitialized) {
            scansRecyclerView.adapter = null
        }
    }
}
