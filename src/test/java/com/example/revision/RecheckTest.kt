/*
 * Robolectric tests of the recheck flow, checked against scans in the server's in-memory store.
 * openRecheck opens the default project as the given worker and waits until the recheck list's
 * adapter is bound and holds the expected number of rows. Rows are plain TextViews, matched by a
 * fragment of their text. The list is fetched again a second after a change, so waitForRefetch
 * advances the clock on every poll. Several tests flag or add scans in the store before opening
 * the screen. The final assertions read the store by scan id, to see what a save or a discard left
 * there.
 */
package com.example.revision

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The recheck: the list, flagging a barcode, opening an item, recounting, correcting, saving or discarding. */
class RecheckTest : AppTest() {
    /** Opens the project as the worker, then the recheck list from the locations menu, once it is filled. */
    private fun openRecheck(worker: String = "Ona Onaitė", size: Int = 1) {
        openProject(worker = worker)
        shadowOf(activity).clickMenuItem(R.id.recheck_scans)
        waitForScreen<RecheckLocationsFragment>()
        // The adapter check matters when size is 0. Without it, an unbound empty list would pass
        // before any fetch.
        waitFor("$size rechecks") { find<RecyclerView>(R.id.recycler_locations).adapter != null && rows().size == size }
    }

    /**
     * Each row's text is its location and shelf, barcode, name and quantity, joined by two spaces.
     */
    private fun rows() = rowViews(R.id.recycler_locations).map { (it as TextView).text.toString() }
    /**
     * Fails with NoSuchElementException when no row contains the text.
     */
    private fun row(text: String) = rowViews(R.id.recycler_locations).first { (it as TextView).text.contains(text) }
    /**
     * Picks a scan row by its quantity text. Quantities are unique within each test that uses it.
     */
    private fun scanRow(quantity: String) = rowViews(R.id.recycler_scans).first { it.findViewById<TextView>(R.id.text_quantity).text == quantity }

    /** Waits while the clock runs on, for the recheck list's re-fetch, which starts a second late. */
    private fun waitForRefetch(what: String, condition: () -> Boolean) = waitFor(what) { later(); condition() }

    /**
     * Gives null when no scan in the store has the id, which is how a deleted scan is detected.
     */
    private fun scan(id: Int) = store.scans.firstOrNull { it.id == id }

    @Test
    fun recheckListShowsTheWorkersFlaggedScansAndRefreshes() {
        openRecheck()
        // The default recheck worker starts with one flagged scan.
        assertEquals(listOf("0103/1  4770001000035  Obuoliai  40.5"), rows())
        // Flags one more scan for that worker in the store. Only the pull-to-refresh can show it.
        scan(3)!!.apply { tikrintojas = "Ona Onaitė"; recheck = true }
        pullToRefresh(R.id.swipeRefreshLayout)
        waitForRefetch("refreshed list") { rows().size == 2 }
        // The new row sorts first, ahead of the one shown before.
        assertEquals("0103/1  4770001000028  Duona juoda 800 g  15.0", rows()[0])
    }

    @Test
    fun aScannedBarcodeIsFlaggedForTheWorkerAndListed() {
        openRecheck("Jonas Jonaitis", 0)
        // Entering a barcode in the list's field flags every scan of that barcode in the project
        // for the logged-in worker.
        enter(R.id.editTextLocation, "4770001000011")
        waitForRefetch("flagged scans") { rows().size == 2 }
        // Both scans of this barcode now carry the worker as their checker.
        assertEquals(listOf("Jonas Jonaitis", "Jonas Jonaitis"), store.scans.filter { it.barkodas == "4770001000011" && it.recheck }.map { it.tikrintojas })
        // The field is cleared after a successful flag.
        assertEquals("", find<EditText>(R.id.editTextLocation).text.toString())
    }

    @Test
    fun aFailedFetchOfTheRecheckListIsShown() {
        openProject(worker = "Ona Onaitė")
        // The server is stopped before the recheck screen opens, so its first fetch fails and the
        // failure is shown as a toast.
        server.stop()
        shadowOf(activity).clickMenuItem(R.id.recheck_scans)
        waitForScreen<RecheckLocationsFragment>()
        waitFor("the error") { ShadowToast.getTextOfLatestToast()?.startsWith("Network Error") == true }
    }

    @Test
    fun anUnknownBarcodeIsCreatedOrPickedFromTheSearchAndFlagged() {
        val sounds = mutableListOf<ShadowMediaPlayer>()
        // Records the shadow of every media player the app creates, so that the sound's final
        // state can be checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> sounds += shadow }
        openRecheck("Jonas Jonaitis", 0)
        // This barcode matches no item, so the app asks whether to create one.
        enter(R.id.editTextLocation, "2999")
        waitFor("popup") { latestPopup()?.isShowing == true }
        // A second passes so that the sound finishes. END means the player was also released.
        later()
        assertEquals("the error sound, played and released", listOf(ShadowMediaPlayer.State.END), sounds.map { it.state })
        assertTrue(text(R.id.textViewQuestion5, popup()).endsWith("Barkodas:2999"))
        // Answering yes opens the code entry. Confirming it creates the item with this barcode and
        // code, marked as recognised.
        popup().findViewById<View>(R.id.buttonTaip).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        popup().findViewById<EditText>(R.id.codeEditText).setText("N-9")
        popup().findViewById<View>(R.id.popupButton).performClick()
        waitFor("created") { store.nomenclatures.any { it.barkodas == "2999" && it.kodas == "N-9" && it.arAtpazintas } }
        // Not found on the server: searched among the items and picked
        enter(R.id.editTextLocation, "477000100002")
        waitFor("popup") { latestPopup()?.isShowing == true }
        // Answering no leads to the item search instead of creation.
        popup().findViewById<View>(R.id.buttonNe).performClick()
        waitForScreen<NomenclaturesFragment>()
        // The search for the typed barcode shows exactly one item, which is picked.
        waitFor("search") { rowViews(R.id.recycler_nomenclatures).size == 1 }
        rowViews(R.id.recycler_nomenclatures)[0].performClick()
        waitForScreen<RecheckLocationsFragment>()
        // Picking it flags that item's scans, which then list under 0103/1 with 15.0.
        waitForRefetch("picked item flagged") { rows() == listOf("0103/1  4770001000028  Duona juoda 800 g  15.0") }
    }

    @Test
    fun aTapOpensTheItemForRecounting() {
        openRecheck()
        row("Obuoliai").performClick()
        waitForScreen<ScansRecheckFragment>()
        // Tapping the row sets the global recheck location, here id 4, before the screen opens.
        assertEquals(4, currentRecheckLocation!!.id)
        assertEquals("Patikra 0103", activity.supportActionBar!!.title)
        // The scans already on the server for that location load asynchronously; there is one.
        waitFor("server scan") { rowViews(R.id.recycler_scans).size == 1 }
        assertEquals("40.5", text(R.id.text_quantity, rowViews(R.id.recycler_scans)[0]))
    }

    @Test
    fun recountAddsFindsOnTheShelfAndShowsBookStockAndFindings() {
        openRecheck()
        row("Obuoliai").performClick()
        waitForScreen<ScansRecheckFragment>()
        // The plus button moves the shelf number to 2, and the new find carries it.
        click(R.id.btn_plus)
        assertEquals("2", text(R.id.tv_number))
        enter(R.id.input_barcode, "4770001000035")
        waitFor("item found") { find<TextView>(R.id.label_pavadinimas).text == "Obuoliai" }
        click(R.id.icon_calculator)
        // The calculator evaluates the expression: 2*1.5+0.5 gives 3.5, which is copied into the
        // quantity field.
        popup().findViewById<EditText>(R.id.input_value).setText("2*1.5+0.5")
        popup().findViewById<View>(R.id.button_ok).performClick()
        assertEquals("3.5", find<EditText>(R.id.input_quantity).text.toString())
        // Pressing Done on the quantity records the find as a second row next to the server's
        // scan.
        enter(R.id.input_quantity, "3.5")
        waitFor("new find") { rowViews(R.id.recycler_scans).size == 2 }
        assertEquals("2", text(R.id.text_shelf, scanRow("3.5")))
        assertEquals(listOf("Prekių: 1", "Eilučių: 2", "Kiekis: 43"), labels())
        scanRow("40.5").performClick()
        // Tapping the server's scan opens its findings popup. The wait needs the popup's quantity
        // filled, not just the popup shown.
        waitFor("findings") { latestPopup()?.isShowing == true && text(R.id.tv_location, popup()) == "Kiekis: 40.5" }
        assertEquals(listOf("Buh.: 42.5", "Skirtumas: 2.0"), listOf(text(R.id.tv_leftover, popup()), text(R.id.tv_difference, popup())))
    }

    @Test
    fun quantitiesAreCorrectedAgainstBookStockAndDiscardedWithNe() {
        // Flags both scans of this barcode for the default worker before opening. The list then
        // has three rows.
        store.scans.filter { it.barkodas == "4770001000011" }.forEach { it.tikrintojas = "Ona Onaitė"; it.recheck = true }
        openRecheck(size = 3)
        // A long press opens the quantity correction for that row's item, rather than the recount.
        row("0102/1").performLongClick()
        waitForScreen<EditRecheckQuantityFragment>()
        waitFor("table") { rowViews(R.id.recycler_scans).size == 2 && find<TextView>(R.id.tv_total_quantity).text.isNotEmpty() }
        // The two scans hold 10 and 12, so the total is 22 against book stock 24, a difference of
        // -2.
        assertEquals(listOf("Bar.: 4770001000011", "Kodas: 10001", "Pav.: Pienas 2,5 % 1 l", "Mat.: vnt", "Buh.: 24.00", "Iš viso: 22.00", "Skirt.: -2.00"),
            listOf(R.id.tv_barcode, R.id.tv_code, R.id.tv_description, R.id.tv_measure, R.id.tv_leftover, R.id.tv_total_quantity, R.id.tv_difference).map { text(it) })
        val first = rowViews(R.id.recycler_scans)[0]
        assertEquals("Lokacija/Lentyna: 0102/1", text(R.id.tv_scan_info, first))
        first.findViewById<EditText>(R.id.input_quantity).setText("11")
        first.findViewById<View>(R.id.button_patvirtinti).performClick()
        // Correcting the first row from 10 to 11 raises the total to 11 + 12 = 23.
        waitFor("corrected total") { text(R.id.tv_total_quantity) == "Iš viso: 23.00" }
        rowViews(R.id.recycler_scans)[1].findViewById<View>(R.id.button_delete).performClick()
        // Deleting the second row (12) leaves 11, so the difference becomes 11 - 24 = -13.
        waitFor("deleted row") { text(R.id.tv_total_quantity) == "Iš viso: 11.00" && rowViews(R.id.recycler_scans).size == 1 }
        assertEquals("Skirt.: -13.00", text(R.id.tv_difference))
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Answering no discards everything: the store keeps 10 and 12, scan 1 stays flagged, and
        // no deletion is queued.
        popup().findViewById<View>(R.id.buttonNe).performClick()
        waitForScreen<RecheckLocationsFragment>()
        waitFor("list again") { rows().size == 3 }
        assertEquals(listOf(10.0, 12.0), listOf(scan(1)!!.kiekis, scan(2)!!.kiekis))
        assertTrue(scan(1)!!.recheck && deletionScansIds.isEmpty())
    }

    @Test
    fun taipSavesNewFindsCorrectionsAndDeletionsToTheServer() {
        // Adds a copy of scan 4 with quantity 2.0 as scan 6, so the item shows two server rows.
        store.scans += scan(4)!!.copy(id = 6, kiekis = 2.0)
        openRecheck(size = 2)
        row("40.5").performClick()
        waitForScreen<ScansRecheckFragment>()
        waitFor("server scans") { rowViews(R.id.recycler_scans).size == 2 }
        scanRow("40.5").performClick()
        waitFor("edit popup") { latestPopup()?.isShowing == true && text(R.id.tv_location, popup()).isNotEmpty() }
        enter(R.id.quantityEditText, "", popup()) // left empty: nothing changes
        // An empty entry changes nothing; 41 replaces 40.5 on scan 4.
        enter(R.id.quantityEditText, "41", popup())
        // The row with 2 is marked for deletion, which reaches the server only when the changes
        // are saved.
        scanRow("2").findViewById<View>(R.id.button_delete).performClick()
        enter(R.id.input_barcode, "4770001000035")
        waitFor("item found") { find<TextView>(R.id.label_pavadinimas).text == "Obuoliai" }
        enter(R.id.input_quantity, "2.5")
        // The rows now hold the corrected 41 and the new 2.5, the deleted row being gone.
        waitFor("new find") { rowViews(R.id.recycler_scans).size == 2 }
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = latestPopup()
        activity.onBackPressed() // pressed again while it is open: no second popup
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(confirm, latestPopup())
        popup().findViewById<View>(R.id.buttonTaip).performClick()
        waitForScreen<RecheckLocationsFragment>()
        // Saving with yes creates the new find as scan 7, removes scan 6 and stores 41 on scan 4.
        waitFor("saved") { scan(7) != null && scan(6) == null && scan(4)!!.kiekis == 41.0 }
        // The corrected scan is no longer flagged and keeps the worker as checker.
        assertEquals(false to "Ona Onaitė", scan(4)!!.recheck to scan(4)!!.tikrintojas)
        // The new find is stored with the rechecking worker as its counter, on the item's location
        // and shelf.
        scan(7)!!.run { assertEquals(listOf("4770001000035", "2.5", "0103", "1", "Ona Onaitė"), listOf(barkodas, "$kiekis", lokacija, lentyna, skaiciuotojas)) }
        // With its only flagged scan cleared, the worker's recheck list becomes empty.
        waitFor("nothing left to recheck") { rows().isEmpty() }
    }
}
