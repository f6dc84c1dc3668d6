/*
 * Tests of the screen that lists a finished location's scans as the server holds them. Each test
 * opens location 0103 through openFinishedLocation and reads the rows by their barcode text. It
 * then checks the title, the shelf spinner, the barcode search, deletion and reopening against the
 * server's store. Any change a test makes to the store is done under synchronized(store), the same
 * lock the server takes around each request.
 */
package com.example.revision

import android.app.AlertDialog
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The scans of a finished location as stored on the server: Maxima Kaunas "0103" holds three. */
class ScansServerTest : AppTest() {
    private fun openFinishedLocation(count: Int = 3) {
        openProject()
        waitFor("location 0103") { locationButton("0103") != null }
        locationButton("0103")!!.performClick()
        waitForScreen<ScansServerFragment>()
        // count is the number of rows expected; the test that adds a scan passes 4.
        waitFor("scans") { rows().size == count }
    }

    private fun rows(): List<String> = rowViews(R.id.recycler_scans).map { it.findViewById<TextView>(R.id.text_barcode).text.toString() }

    @Test
    fun listsTheLocationsScansWithTheTitle() {
        openFinishedLocation()
        assertEquals(listOf("4770001000011", "4770001000028", "4770001000035"), rows())
        // The title joins four fields with slashes; its last field drops from 67.5 here to 55.5
        // once the shelf-2 row is filtered out, a difference of 12.
        assertEquals("Serveryje/2/3/67.5", activity.supportActionBar!!.title)
    }

    @Test
    fun filtersByShelfAndByBarcode() {
        openFinishedLocation()
        // The spinner starts with the Lentyna entry, so index 2 is shelf 1.
        assertEquals(listOf("Lentyna", "2", "1"), spinnerItems(R.id.spinner_shelf))
        find<Spinner>(R.id.spinner_shelf).setSelection(2)
        waitFor("shelf 1") { rows() == listOf("4770001000028", "4770001000035") }
        assertEquals("Serveryje/1/2/55.5", activity.supportActionBar!!.title)
        // Part of a barcode is enough to match.
        find<TextView>(R.id.search_field).text = "0035"
        waitFor("barcode 0035") { rows() == listOf("4770001000035") }
    }

    @Test
    fun shelvesAreMatchedWholeAndOrderedAsNumbers() {
        // Adds a copy of scan 3 with id 99 on shelf 12; the title's last field rises by 82.5 −
        // 67.5 = 15, and shelf 1 must not also match 12.
        synchronized(store) { store.scans += store.scans.first { it.id == 3 }.copy(id = 99, barkodas = "4770001000099", lentyna = "12") }
        openFinishedLocation(4)
        // Rows run shelf 12, 2, 1, which is descending order as numbers; compared as text, 12
        // would come after 2.
        assertEquals(listOf("4770001000099", "4770001000011", "4770001000028", "4770001000035"), rows())
        assertEquals("Serveryje/12/4/82.5", activity.supportActionBar!!.title)
        // The spinner keeps 2 and 1 as before and adds 12 last.
        assertEquals(listOf("Lentyna", "2", "1", "12"), spinnerItems(R.id.spinner_shelf))
        find<Spinner>(R.id.spinner_shelf).setSelection(2)
        waitFor("shelf 1") { rows() == listOf("4770001000028", "4770001000035") }
    }

    @Test
    fun deletesAScanFromTheServerAfterConfirming() {
        openFinishedLocation()
        rowViews(R.id.recycler_scans).first { it.findViewById<TextView>(R.id.text_barcode).text == "4770001000011" }.findViewById<View>(R.id.button_delete).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the row gone") { rows() == listOf("4770001000028", "4770001000035") }
        // The 4770001000011 row is scan id 2 in the server's data.
        assertTrue(store.scans.none { it.id == 2 })
    }

    @Test
    fun reopensTheFinishedLocation() {
        openFinishedLocation()
        // The reopen action is waited for until it is shown on screen.
        waitFor("the reopen action") { activity.findViewById<View>(R.id.action_open_location)?.isShown == true }
        // Refused while the server lacks the location: the error is shown and the screen stays
        val location = location("0103").also { synchronized(store) { store.locations -= it } }
        click(R.id.action_open_location)
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == "Klaida atidarant lokacija" }
        // Once the location is back in the store, a second try reopens it: the status becomes
        // Pradėta and the button takes the started colour.
        synchronized(store) { store.locations += location }
        click(R.id.action_open_location)
        waitForScreen<LocationsFragment>()
        assertEquals("Pradėta", location("0103").status)
        waitFor("location 0103") { locationButton("0103") != null }
        assertEquals(ContextCompat.getColor(activity, R.color.status_started_bg), locationButton("0103")!!.backgroundTintList!!.defaultColor)
    }
}
