/*
 * Shows the worker's locations for the current project in a list, lets the worker open one for
 * scanning or claim a free one, and runs a once-a-second pause timer while the screen is in front.
 * Most of the data lives in state outside the class, such as workerLocations, currentLocation,
 * scans and loggedInUser, which the fragment reads and overwrites. On view creation and on each
 * swipe refresh it takes one of two paths. Online, it fetches from Database and writes the results
 * to LocationsCacheManager; offline, it restores those caches. Every change to the lists ends in
 * loadLocations and updateInfoLabel, and a new freeLocations list also rebuilds the adapter
 * through updateAdapterAndReload.
 */
package com.example.revision

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.revision.ui.adapter.LocationAdapter
import com.google.android.material.switchmaterial.SwitchMaterial

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import unnamed.Database

/**
 * Lifecycle callbacks drive the timer: onResume starts it, onPause and onDestroy stop it, and
 * onDestroyView drops all pending handler work.
 */
class LocationsFragment : Fragment() {

    /**
     * Replaced by a new instance whenever freeLocations is reassigned, so other code must read
     * this field rather than keep an earlier adapter.
     */
    lateinit var locationAdapter: LocationAdapter
    /**
     * A snapshot of connectivity taken once in onViewCreated. handleLocationClick uses it for
     * finished locations, while other paths ask Database again at the moment they act.
     */
    private var internet: Boolean = false
    /**
     * Mirrors the switch. When true, loadLocations lists freeLocations instead of the worker's own
     * locations, and updateInfoLabel adds the free count.
     */
    private var showFreeLocations: Boolean = false
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var switchFreeLocations: SwitchMaterial
    /**
     * Bound to the main looper, so the timer ticks and the delayed refresh both run on the UI
     * thread.
     */
    private lateinit var handler: Handler
    private lateinit var runnable: Runnable
    /**
     * Gate for the tick loop: a tick that finds it false neither advances the time nor posts the
     * next tick.
     */
    private var isRunning = false
    val database = Database()
    lateinit var locationsRecyclerView: RecyclerView
    /**
     * Reassigned to a new list after each fetch or cache load rather than filled in place, which
     * is why adapters are rebuilt with the current list.
     */
    var freeLocations = mutableListOf<String>()
    /**
     * Created in onViewCreated, so anything that touches it before the view exists fails on the
     * lateinit access.
     */
    lateinit var locationsCacheManager: LocationsCacheManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler and runnable are created here, before onResume first calls startCounting,
        // which needs both.
        handler = Handler(Looper.getMainLooper())
        setupRunnable()
        setHasOptionsMenu(true)
    }

    // Ticks once a second while running and advances the user's pause time.
    private fun setupRunnable() {
        // Each tick adds one second to elapsedTime and to loggedInUser.pauseTime, then reposts
        // itself; loggedInUser must be non-null while running.
        runnable = Runnable {
            if (isRunning) {
                val delay = 1000L
                elapsedTime += delay
                // pauseTime counts as unset when it is null or the literal text "null", and only
                // then is it seeded from elapsedTime. For example, an elapsedTime of 5000 gives
                // "00:00:05".
                if (loggedInUser!!.pauseTime != null && loggedInUser!!.pauseTime != "null") {
                    // The time round-trips through text: "00:00:59" becomes 59000 ms, plus 1000 is
                    // 60000, which formats back as "00:01:00".
                    var currentMs = timeStringToMillis(loggedInUser!!.pauseTime!!)
                    currentMs += delay
                    loggedInUser!!.pauseTime = formatTime(currentMs)
                } else {
                    loggedInUser!!.pauseTime = formatTime(elapsedTime)
                }
                // The next tick is posted only inside the isRunning branch, so the loop ends on
                // the first tick after pauseCounting clears the flag.
                handler.postDelayed(runnable, delay)
            }
        }
    }
    /**
     * Counts over workerLocations, which must be non-null here; updateInfoLabel uses it for the
     * three status totals.
     */
    private fun getLocationCountByStatus(status: String): Int {
        return workerLocations!!.count { it.status == status }
    }

    /**
     * Expects at least three colon-separated numbers, hours first. For example, "01:02:03" gives
     * (3600 + 120 + 3) * 1000 = 3723000. Fewer parts or non-digit parts throw.
     */
    private fun timeStringToMillis(time: String): Long {
        val parts = time.split(":")
        val hours = parts[0].toLong()
        val minutes = parts[1].toLong()
        val seconds = parts[2].toLong()
        return (hours * 3600 + minutes * 60 + seconds) * 1000
    }
    /**
     * The inverse of timeStringToMillis, dropping the sub-second rest. For example, 3723999 ms is
     * 3723 s: 3723 / 3600 = 1 hour, 123 / 60 = 2 minutes, 3723 % 60 = 3 seconds, so "01:02:03".
     * %02d is only a minimum width, so 100 hours prints as "100".
     */
    private fun formatTime(elapsedTime: Long): String {
        val totalSeconds = (elapsedTime / 1000).toInt()
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * The runnable is posted even when startTime is the text "null". It then runs once with
     * isRunning false and stops without changing any time.
     */
    private fun startCounting() {
        if(loggedInUser!!.startTime != "null") {
            isRunning = true
        }
        handler.post(runnable)
    }

    /**
     * Clearing the flag and removing pending posts together means no tick survives, whether it is
     * still queued or about to repost.
     */
    private fun pauseCounting() {
        isRunning = false
        handler.removeCallbacks(runnable)
    }

    /**
     * Time therefore advances only while this fragment is resumed, since onPause stops the loop
     * again.
     */
    override fun onResume() {
        super.onResume()
        startCounting()
    }

    override fun onPause() {
        super.onPause()
        pauseCounting()
    }

    /**
     * Removes any tick still queued, so the main-looper handler holds no runnable of this fragment
     * after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
    }

    /**
     * Items inflated from menu_locations are handled in onOptionsItemSelected below.
     */
    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_locations, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Each known item navigates and returns true to mark the event consumed; any other id goes to
     * the superclass.
     */
    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_dashboard -> {
                // Once the view is gone, view is null, and the safe calls make navigation a no-op
                // while the item is still reported as handled.
                view?.findNavController()?.navigate(R.id.action_locationsFragment_to_time_Dashboard_Fragment)
                true
            }
            R.id.recheck_scans -> {
                view?.findNavController()?.navigate(R.id.action_locationsFragment_to_recheckLocationsFragment)
                true
            }
            R.id.logout -> {
                // The user cache is cleared before navigating to login; userCacheManager must be
                // non-null here.
                userCacheManager!!.clearCache()
                view?.findNavController()?.navigate(R.id.action_locationsFragment_to_login)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A refresh still waiting for its second would reach for the view that is gone.
        handler.removeCallbacksAndMessages(null)
        // The isInitialized check avoids a lateinit access error when the field was never
        // assigned. Detaching the adapter lets the RecyclerView drop it together with the view.
        if (::locationsRecyclerView.isInitialized) {
            locationsRecyclerView.adapter = null
        }
    }

    /**
     * The label is refreshed at once with the current data, before onRefresh's delayed work has
     * fetched anything; the fetch callbacks update it again later.
     */
    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener {
            onRefresh()
            updateInfoLabel()
        }
    }

    /**
     * Only inflates the layout; onViewCreated does all the wiring once the view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_locations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Built before any cache access below, because every path in this method may read or write
        // it.
        locationsCacheManager = LocationsCacheManager(requireContext())

        // A null context counts as offline.
        internet = context?.let { database.isInternetAvailable(it) } ?: false

        // Offline with nothing in memory: the cached list is used only when it was saved for the
        // current project, so another project's locations are not shown.
        if (!internet && workerLocations.isNullOrEmpty()) {
            val cachedLocations = locationsCacheManager.loadLocations()
            if (!cachedLocations.isNullOrEmpty() && locationsCacheManager.isCacheForCurrentProject(currentProject!!.id)) {
                workerLocations?.clear()
                // clear() on a null list does nothing, so the list is created here before addAll.
                if (workerLocations == null) workerLocations = mutableListOf()
                workerLocations?.addAll(cachedLocations)
            }
        }
        // Cached free locations are loaded on both paths so the adapter starts with them; online,
        // the fetched list replaces them later.
        val cachedFreeLocations = locationsCacheManager.loadFreeLocations()
        if (!cachedFreeLocations.isNullOrEmpty()) {
            freeLocations = cachedFreeLocations
        }

        // Resets scan-flow state held outside the class on each view creation, so no location or
        // shelf carries over from an earlier visit.
        fixedQuantity = 0
        currentShelf = "1"
        currentLocation = null
        (activity as AppCompatActivity).supportActionBar?.let {
            it.title = "${loggedInUser!!.firstname}-${currentProject!!.name}"
        }

        // Toggling the switch rebuilds the list only once the adapter and workerLocations exist;
        // the label updates either way.
        switchFreeLocations = view.findViewById(R.id.switch_free_locations)
        switchFreeLocations.setOnCheckedChangeListener { _, isChecked ->
            showFreeLocations = isChecked
            if (::locationAdapter.isInitialized && workerLocations != null) {
                updateAdapterAndReload()
            }
            updateInfoLabel()
        }

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        setupSwipeRefresh()

        locationsRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_locations)

        // Synthetic "Laisva" rows, built in loadLocations, go to the claim flow; any other row
        // opens the location.
        val locationClick = { location: WorkerLocations ->
            if (location.status == "Laisva") {
                handleFreeLocationClick(location.locationNr)
            } else {
                handleLocationClick(view, location)
            }
        }

        val scanCheck = { locationNr: String ->
            checkIfHasScans(locationNr)
        }

        // The adapter receives freeLocations as it is at this moment; code below that reassigns
        // freeLocations builds a new adapter.
        locationAdapter = LocationAdapter(locationClick, scanCheck, freeLocations)
        locationsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        locationsRecyclerView.adapter = locationAdapter

        // Online path: shows the input and the switch, then starts independent fetches whose
        // callbacks may arrive in any order, each reloading what it changed.
        if (internet) {
            val locationEditText = view.findViewById<EditText>(R.id.editTextLocation)
            locationEditText.requestFocus()
            locationEditText.visibility = View.VISIBLE
            switchFreeLocations.visibility = View.VISIBLE
            val free = view.findViewById<TextView>(R.id.textViewFree)
            free.text = "Laisva"
            updateInfoLabel()

            // Called with empty callbacks, so its result is not used here.
            database.fetchWorkerTime({ }, { })

            // Entries numbered "00000" are dropped before the list is used or cached.
            database.fetchFreeLocations({ locationsnr ->
                freeLocations = locationsnr.filter { it != "00000" }.toMutableList()
                locationsCacheManager.saveFreeLocations(freeLocations)
                if (::locationAdapter.isInitialized) {
                    // Same click routing as locationClick above, rebuilt so the adapter holds the
                    // newly assigned freeLocations.
                    val newAdapter = LocationAdapter(
                        { location: WorkerLocations ->
                            if (location.status == "Laisva") {
                                handleFreeLocationClick(location.locationNr)
                            } else {
                                handleLocationClick(view, location)
                            }
                        },
                        { locationNr: String -> checkIfHasScans(locationNr) },
                        freeLocations
                    )
                    locationsRecyclerView.adapter = newAdapter
                    locationAdapter = newAdapter
                    workerLocations?.let { loadLocations(it) }
                }
                updateInfoLabel()
            }, {
                // On failure the cached free list is used; when the cache is empty, nothing
                // changes.
                val cachedFreeLocations = locationsCacheManager.loadFreeLocations()
                if (!cachedFreeLocations.isNullOrEmpty()) {
                    freeLocations = cachedFreeLocations
                    updateAdapterAndReload()
                }
            })

            // On success workerLocations must already be non-null. Its contents are replaced by
            // the filtered result, cached under the current project id, then shown.
            database.fetchWorkerProjectLocations({ locations ->
                workerLocations!!.clear()
                workerLocations!!.addAll(locations.filter { it.locationNr != "00000" })
                locationsCacheManager.saveLocations(workerLocations!!, currentProject!!.id)
                updateInfoLabel()
                loadLocations(workerLocations!!)
            }, { errorMessage ->
                Log.e("ProjectFetchError", errorMessage)
                // On failure the list already in memory wins over the cache; the cache is read
                // only when there is no list at all.
                if(workerLocations != null) {
                    loadLocations(workerLocations!!)
                    updateInfoLabel()
                } else {
                    val cachedLocations = locationsCacheManager.loadLocations()
                    if (!cachedLocations.isNullOrEmpty() && locationsCacheManager.isCacheForCurrentProject(currentProject!!.id)) {
                        workerLocations?.clear()
                        if (workerLocations == null) workerLocations = mutableListOf()
                        workerLocations?.addAll(cachedLocations)
                        loadLocations(workerLocations!!)
                        updateInfoLabel()
                    }
                }
            })

            // Fires on the Done action or on an Enter key-down; the key-up is ignored, so one
            // press is handled once. It returns true when consumed, otherwise false.
            locationEditText.setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                    // The number is read before the field is cleared, and handleFreeLocationClick
                    // still needs the value afterwards.
                    val locationNr = locationEditText.text.toString()
                    if (locationEditText.text.toString().isNotEmpty()) {
                        // Connectivity is checked again at submit time rather than read from the
                        // internet field, because claiming a location calls the server.
                        if (context?.let { database.isInternetAvailable(it) } == true) {
                            locationEditText.text.clear()
                            handleFreeLocationClick(locationNr)
                        } else Toast.makeText(context, "Lokacijos priskyrimas reikalauja interneto ryšio", Toast.LENGTH_SHORT).show()
                    } else Toast.makeText(context, "Iveskite lokacijos nr!", Toast.LENGTH_SHORT).show()
                    true
                } else false
            }
        } else {
            // Offline path: the input and switch are hidden, and the list comes from memory or the
            // project's cache or is emptied.
            val locationEditText = view.findViewById<EditText>(R.id.editTextLocation)
            locationEditText.visibility = View.GONE
            switchFreeLocations.visibility = View.GONE
            val free = view.findViewById<TextView>(R.id.textViewFree)
            free.text = "Offline"

            if(workerLocations.isNullOrEmpty()) {
                val cachedLocations = locationsCacheManager.loadLocations()
            if (!cachedLocations.isNullOrEmpty() && locationsCacheManager.isCacheForCurrentProject(currentProject!!.id)) {
                workerLocations?.clear()
                if (workerLocations == null) workerLocations = mutableListOf()

                workerLocations?.addAll(cachedLocations)
                loadLocations(workerLocations!!)
                updateInfoLabel()
            } else {
                // With no usable cache the adapter gets an empty list, so no earlier rows stay
                // visible.
                locationAdapter.submitList(emptyList())
                updateInfoLabel()
            }
            } else {
                loadLocations(workerLocations!!)
                updateInfoLabel()
            }
            val cachedFreeLocations = locationsCacheManager.loadFreeLocations()
            if (!cachedFreeLocations.isNullOrEmpty()) {
                freeLocations = cachedFreeLocations
                updateAdapterAndReload()
            }
        }
    }
    /**
     * Claims a free location for the worker and needs connectivity at the moment of the call. On
     * success it reloads both the worker's locations and the free list, then selects the claimed
     * location. On failure it only shows a toast.
     */
    internal fun handleFreeLocationClick(locationNr: String) {
        if (context?.let { database.isInternetAvailable(it) } != true) {
            Toast.makeText(context, "Lokacijos priskyrimas reikalauja interneto ryšio", Toast.LENGTH_SHORT).show()
            return
        }

        database.postAssignLocation(
            locationNr,
            { success ->
                if (Looper.myLooper() == null) Looper.prepare()
                Toast.makeText(context, "Lokacija sekmingai priskirta", Toast.LENGTH_SHORT).show()
                // The two fetches start side by side, so their callbacks may arrive in either
                // order.
                database.fetchWorkerProjectLocations(
                    { locations ->
                        workerLocations?.clear()
                        workerLocations?.addAll(locations.filter { it.locationNr != "00000" })
                        // Runs after the list is refilled, so currentLocation points at the fresh
                        // object for the claimed number, if the server returned it.
                        setLocationByNr(locationNr)
                        // The reload and label go through runOnUiThread, so they run on the main
                        // thread whatever thread delivers this callback; with no activity they are
                        // skipped.
                        activity?.runOnUiThread {
                            workerLocations?.let { loadLocations(it) }
                            updateInfoLabel()
                        }
                    },
                    { errorMessage ->
                        Log.e("ProjectFetchError", errorMessage)
                    }
                )
                database.fetchFreeLocations(
                    { locationsnr ->
                        freeLocations = locationsnr.filter { it != "00000" }.toMutableList()
                        locationsCacheManager.saveFreeLocations(freeLocations)
                        activity?.runOnUiThread {
                            updateAdapterAndReload()
                        }
                    },
                    { }
                )
            },
            { error ->
                activity?.runOnUiThread {
                    Toast.makeText(context, "Klaida", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
    /**
     * Removes the number from freeLocations even when no owned location matches. It then sets
     * currentLocation to the first match in workerLocations, which must be non-null; with no
     * match, currentLocation keeps its previous value.
     */
    internal fun setLocationByNr(locationNr: String) {
        freeLocations.remove(locationNr)
        workerLocations!!.forEach { location ->
            if (location.locationNr == locationNr) {
                currentLocation = location
                // forEach is inline, so this return leaves setLocationByNr itself and stops at the
                // first match.
                return
            }
        }
    }
    /**
     * Uploads pending scans and reports whether they are sent. sendScansMutex serializes calls, so
     * a second caller waits until the first upload's callback has resumed. Null or empty scans
     * count as success with no network call. With no connectivity it shows a toast and returns
     * false.
     */
    suspend fun sendScans(): Boolean {
        return sendScansMutex.withLock {
            if (scans.isNullOrEmpty()) {
                return@withLock true
            }

            if (context?.let { database.isInternetAvailable(it) } != true) {
                // The toast is shown on the main dispatcher, since the caller's dispatcher is not
                // known here.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Nera interneto", Toast.LENGTH_SHORT).show()
                }
                return@withLock false
            }

            // Bridges the postScans callbacks into the coroutine: the callback that fires decides
            // the result, and the mutex stays held until then.
            return@withLock suspendCancellableCoroutine<Boolean> { continuation ->
                database.postScans(
                    { continuation.resume(true) },
                    { continuation.resume(false) }
                )
            }
        }
    }
    /**
     * Resets the selected location and shelf at once, then waits one second. The delayed block
     * acts on the connectivity measured at the swipe, not at the end of the wait.
     */
    private fun onRefresh() {
        val isOnline = context?.let { database.isInternetAvailable(it) }
        currentLocation = null
        currentShelf = "1"
        // The block runs on the main looper. onDestroyView removes it if the view goes away first,
        // so requireView below is only reached while a view exists.
        handler.postDelayed({
            if (isOnline == true && loggedInUser != null) {
                // Launched in the view's lifecycle scope, so the coroutine is cancelled with the
                // view. Its result is not awaited, and the fetches below start right away.
                viewLifecycleOwner.lifecycleScope.launch {
                    sendScans()
                }
                val locationEditText = requireView().findViewById<EditText>(R.id.editTextLocation)
                locationEditText.requestFocus()
                locationEditText.visibility = View.VISIBLE
                switchFreeLocations.visibility = View.VISIBLE
                val free = requireView().findViewById<TextView>(R.id.textViewFree)
                free.text = "Laisva"

                database.fetchWorkerProjectLocations(
                    { locations ->
                        workerLocations?.clear()
                        workerLocations?.addAll(locations.filter { it.locationNr != "00000" })
                        workerLocations?.let { loadLocations(it) }
                        updateInfoLabel()
                    },
                    { errorMessage ->
                        Log.e("ProjectFetchError", errorMessage)
                    }
                )

                database.fetchFreeLocations(
                    { locationsnr ->
                        freeLocations = locationsnr.filter { it != "00000" }.toMutableList()
                        locationsCacheManager.saveFreeLocations(freeLocations)
                        updateAdapterAndReload()
                    },
                    {
                        val cachedFreeLocations = locationsCacheManager.loadFreeLocations()
                        if (!cachedFreeLocations.isNullOrEmpty()) {
                            freeLocations = cachedFreeLocations
                            updateAdapterAndReload()
                        }
                    }
                )

                // Its success only refreshes the label, which shows the nomenclatures count.
                database.fetchNewNomenclatures(
                    { updateInfoLabel() },
                    { }
                )
            } else {
                val locationEditText = requireView().findViewById<EditText>(R.id.editTextLocation)
                locationEditText.requestFocus()
                locationEditText.visibility = View.GONE
                switchFreeLocations.visibility = View.GONE
                val free = requireView().findViewById<TextView>(R.id.textViewFree)
                free.text = "Offline"
                // The cache is restored only when nothing is in memory and the adapter exists, and
                // only if the cache belongs to the current project.
                if ((workerLocations.isNullOrEmpty() && ::locationAdapter.isInitialized)) {
                    val cachedLocations = locationsCacheManager.loadLocations()
                    if (!cachedLocations.isNullOrEmpty() && locationsCacheManager.isCacheForCurrentProject(currentProject!!.id)) {
                        workerLocations?.clear()
                        if (workerLocations == null) workerLocations = mutableListOf()
                        workerLocations?.addAll(cachedLocations)
                    }
                }
                if (workerLocations != null && ::locationAdapter.isInitialized) {
                    loadLocations(workerLocations!!)
                    updateInfoLabel()
                }
                val cachedFreeLocations = locationsCacheManager.loadFreeLocations()
                if (!cachedFreeLocations.isNullOrEmpty()) {
                    freeLocations = cachedFreeLocations
                    updateAdapterAndReload()
                }
            }
            // Stops the spinner once the fetches have been started; their results may arrive
            // later.
            swipeRefreshLayout.isRefreshing = false
        }, 1000)
    }
    /**
     * Orders by status as StatusComparator ranks it. sortedWith is stable, so ties keep their
     * incoming order.
     */
    private fun sortByStatus(locations: List<WorkerLocations>): List<WorkerLocations> {
        return locations.sortedWith(StatusComparator())
    }


    /**
     * The adapter uses this as scanCheck. It returns true as soon as one scan has this location
     * number and false when none does; scans must be non-null.
     */
    internal fun checkIfHasScans(locationNr: String): Boolean {
        scans!!.forEach { scan ->
            if (scan.location == locationNr) {
                return true
            }
        }
        return false
    }


    /**
     * Builds a one-line summary: the nomenclature count, then the assigned, started and done
     * location counts, each with its own color span. The free count follows only when the switch
     * is on and the list is not empty. It returns early when there is no view, so late callbacks
     * can call it.
     */
    internal fun updateInfoLabel() {
        val infoLabel = view?.findViewById<TextView>(R.id.textViewTitle) ?: return

        val countDone = getLocationCountByStatus("Baigta")
        val countStarted = getLocationCountByStatus("Pradėta")
        val countAssigned = getLocationCountByStatus("Priskirta")

        val builder = SpannableStringBuilder()

        builder.append("Nom.:" + nomenclatures!!.count() + "    Lok.:")

        // Each span starts at the length recorded before its number and ends at the length after
        // it. For example, "Nom.:5    Lok.:" is 15 characters, so an assigned count of 12 is
        // colored from 15 to 17. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as "/",
        // out of the span.
        val startAssigned = builder.length
        builder.append("$countAssigned")
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor("#66a3ff")),
            startAssigned, builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.append("/")

        val startStarted = builder.length
        builder.append("$countStarted")
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor("#FFCC00")),
            startStarted, builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.append("/")

        val startDone = builder.length
        builder.append("$countDone")
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor("#25d115")),
            startDone, builder.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        if (showFreeLocations && freeLocations.isNotEmpty()) {
            builder.append("    Laisva:")
            val startFree = builder.length
            builder.append("${freeLocations.size}")
            builder.setSpan(
                ForegroundColorSpan(Color.parseColor("#B0B0B0")),
                startFree, builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        infoLabel.text = builder
    }
    /**
     * Rebuilds the adapter with the current freeLocations, then reloads the list and label. It
     * does nothing until the adapter, the RecyclerView and workerLocations all exist.
     */
    internal fun updateAdapterAndReload() {
        if (::locationAdapter.isInitialized && ::locationsRecyclerView.isInitialized && workerLocations != null) {
            val newAdapter = LocationAdapter(
                { location ->
                    if (location.status == "Laisva") {
                        handleFreeLocationClick(location.locationNr)
                    } else {
                        // requireView is evaluated when the row is tapped, while the view is
                        // showing.
                        handleLocationClick(requireView(), location)
                    }
                },
                { locationNr -> checkIfHasScans(locationNr) },
                freeLocations
            )
            locationsRecyclerView.adapter = newAdapter
            locationAdapter = newAdapter
            loadLocations(workerLocations!!)
            updateInfoLabel()
        }
    }
    /**
     * Does nothing before the adapter exists. With the switch on, the argument is ignored and each
     * free number becomes a WorkerLocations row with status "Laisva", which locationClick routes
     * to handleFreeLocationClick. Otherwise the given locations are sorted by status and
     * submitted.
     */
    internal fun loadLocations(locations: List<WorkerLocations>) {
        if (!::locationAdapter.isInitialized) return

        if (showFreeLocations) {
            val freeLocationObjects = freeLocations.map { WorkerLocations(0, it, 0, null, null, "Laisva") }
            locationAdapter.submitList(freeLocationObjects)
        } else {
            val sortedLocations = sortByStatus(locations)
            locationAdapter.submitList(sortedLocations)
        }
    }

    /**
     * Routes a tapped location by status. An unfinished location becomes currentLocation. Online,
     * the server must confirm the assignment before scanDemo opens, and a refusal clears
     * currentLocation; offline, scanDemo opens directly. A "Baigta" location opens scanMain only
     * if internet was true when the view was created.
     */
    internal fun handleLocationClick(view: View, location: WorkerLocations) {
        if(location.status != "Baigta") {
            currentLocation = location
            if(context?.let { database.isInternetAvailable(it) } == true) {
                database.checkLocationAssignment(
                    currentLocation!!.locationId,
                    {
                        view.findNavController().navigate(R.id.action_locationsFragment_to_scanDemo)
                    },
                    {
                        currentLocation = null
                        Toast.makeText(context,"Lokacija buvo perskirta", Toast.LENGTH_SHORT).show()
                    }
                )
            } else {
                view.findNavController().navigate(R.id.action_locationsFragment_to_scanDemo)
            }
        } else {
            if(internet) {
                currentLocation = location
                view.findNavController().navigate(R.id.action_locationsFragment_to_scanMain)
            } else {
                Toast.makeText(context,"Nera interneto", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Asks in a centered popup whether to end work. The first button dismisses the popup and posts
     * the worker time, pausing the timer on the main thread on success; the second button only
     * dismisses.
     */
    private fun showPopupWindowEndwork(view: View) {
        val inflater = LayoutInflater.from(requireContext())
        val popupView = inflater.inflate(R.layout.popup_endwork, null)
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )


        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)

        val buttonTaip = popupView.findViewById<Button>(R.id.buttonBaigti)
        val buttonNe = popupView.findViewById<Button>(R.id.buttonNebaigti)

        buttonTaip.setOnClickListener {
            popupWindow.dismiss()
            database.postWorkerTime(
                {
                    activity?.runOnUiThread {
                        pauseCounting()
                    }
                },
                {
                    activity?.runOnUiThread {
                        Toast.makeText(context, "Klaida", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }

        buttonNe.setOnClickListener {
            popupWindow.dismiss()
        }
    }

    /**
     * A linear search over workerLocations, which must be non-null; it returns true at the first
     * location with this number.
     */
    internal fun checkIfLocationIsExisting(locationNr: String): Boolean {
        workerLocations!!.forEach { location ->
            if(location.locationNr == locationNr) {
                return true
            }
        }
        return false
    }
}
