/*
 * Robolectric tests of the locations screen, run against the server's in-memory store. openList
 * logs in, opens the default project and waits for both lists, so every test starts from the same
 * three own rows. Most tests then act on the screen and wait until the store, the toasts and the
 * rows agree. Some tests change the store directly to bring about a state that the app cannot
 * reach by itself. The clock is advanced with later() wherever the screen defers work by a second.
 */
package com.example.revision

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LocationsTest : AppTest() {
    /**
     * Gives the text of each location button, top to bottom. This is the location number shown on
     * that row.
     */
    private fun rows() = locationButtons().map { it.text.toString() }
    /**
     * The !! fails the test at once when the number is not among the shown rows.
     */
    private fun tap(nr: String) = locationButton(nr)!!.performClick()
    /**
     * Gives null while no toast has been shown since the last reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Online, Jonas opens Maxima Kaunas and waits for his three locations and the two free ones. */
    private fun openList(): LocationsFragment {
        val fragment = openProject()
        // The fragment's free list is filled apart from the shown rows. Both counts are therefore
        // awaited before any test switches the list or assigns a location.
        waitFor("locations") { rows().size == 3 && fragment.freeLocations.size == 2 }
        return fragment
    }

    @Test
    fun showsMyLocationsByStatusWithCountsAndTitle() {
        openList()
        assertEquals(listOf("0101", "0102", "0103"), rows())
        // Only the third row's tint is checked, against the colour for completed locations. Later
        // that row opens the server-scans screen rather than the scanning screen.
        assertEquals(ContextCompat.getColor(activity, R.color.status_completed_bg), locationButtons()[2].backgroundTintList!!.defaultColor)
        assertEquals("Nom.:5    Lok.:1/1/1", text(R.id.textViewTitle))
        assertEquals("Jonas-Maxima Kaunas", activity.supportActionBar!!.title)
    }

    @Test
    fun switchShowsFreeLocations() {
        openList()
        click(R.id.switch_free_locations)
        // The switch replaces the rows with the free numbers, and the title gains the free count.
        waitFor("free rows") { rows() == listOf("0105", "0106") }
        assertTrue(text(R.id.textViewTitle).endsWith("Laisva:2"))
    }

    @Test
    fun typedAndTappedLocationsAreAssigned() {
        openList()
        // Typing a number and pressing Done assigns that location. The wait needs the store, the
        // toast and the new own row all at once.
        find<EditText>(R.id.editTextLocation).apply { setText("0105"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        waitFor("typed location assigned and shown") { location("0105").workerId == 1 && toast() == "Lokacija sekmingai priskirta" && locationButton("0105") != null }
        // Clears the toast so that the next wait only passes on the second assignment's own
        // message.
        ShadowToast.reset()
        click(R.id.switch_free_locations)
        waitFor("free row") { rows() == listOf("0106") }
        tap("0106")
        // After the last free location is tapped, the free list has no rows left. This shows that
        // both lists were fetched again.
        waitFor("both lists fetched again") { toast() == "Lokacija sekmingai priskirta" && rows().isEmpty() }
        assertEquals(1, location("0106").workerId)
        click(R.id.switch_free_locations)
        // The two new locations land after 0101 and before 0102, so the own list is not ordered by
        // number alone.
        assertEquals(listOf("0101", "0105", "0106", "0102", "0103"), rows())
    }

    @Test
    fun opensLocationsStillMineOnly() {
        openList()
        // The location is given to another worker in the store only. The tap's assignment check
        // then fails, and the screen stays where it is.
        location("0101").workerId = 2
        tap("0101")
        waitFor("reassigned toast") { toast() == "Lokacija buvo perskirta" }
        assertTrue(screen() is LocationsFragment)
        // 0103, the completed row, opens the scans already on the server. 0102 below opens the
        // scanning screen.
        tap("0103")
        waitForScreen<ScansServerFragment>()
        activity.onBackPressed()
        // 0101 is no longer listed on return, because the store now gives it to worker 2.
        waitFor("my locations again") { screen() is LocationsFragment && rows() == listOf("0102", "0103") }
        tap("0102")
        waitForScreen<ScanFragment>()
        assertEquals("0102", currentLocation!!.locationNr)
    }

    @Test
    fun refreshSendsScansAndFetchesLocations() {
        openList()
        // Puts one unsent scan for 0101 in the app's global list. The refresh must upload it.
        scans = mutableListOf(Scan(0, "4770001000028", "10002", "Duona juoda 800 g", 3.0, "vnt", "0101", "1", 1, false))
        // Assigns 0105 in the store behind the app's back, so only a real refetch can show it.
        location("0105").apply { workerId = 1; status = "Priskirta" }
        pullToRefresh(R.id.swipeRefreshLayout)
        // The refresh's delayed step runs only once the clock has moved a second.
        later()
        // An emptied global scan list means the send finished. The store check below confirms what
        // arrived.
        waitFor("new list and scan sent") { rows() == listOf("0101", "0105", "0102", "0103") && scans!!.isEmpty() }
        assertTrue(store.scans.any { it.lokacija == "0101" && it.barkodas == "4770001000028" && it.kiekis == 3.0 })
        // Left within the refresh's second: the screen that is gone is not touched
        pullToRefresh(R.id.swipeRefreshLayout)
        shadowOf(activity).clickMenuItem(R.id.action_dashboard)
        waitForScreen<Time_Dashboard_Fragment>()
        // No assertion follows: the test fails only if the deferred refresh step throws against
        // the screen that was left.
        later()
    }

    @Test
    fun offlineShowsCachedLocationsWithoutTheEntryField() {
        openList()
        // The dashboard is opened first, so that going back rebuilds the locations screen while
        // offline.
        shadowOf(activity).clickMenuItem(R.id.action_dashboard)
        waitForScreen<Time_Dashboard_Fragment>()
        online(false)
        workerLocations = mutableListOf() // as after a restart: nothing in memory, only the cache
        activity.onBackPressed()
        // The rows now come from the cache alone, since the in-memory list was emptied.
        waitFor("cached locations") { screen() is LocationsFragment && rows() == listOf("0101", "0102", "0103") }
        assertEquals("Offline", text(R.id.textViewFree))
        // Offline, neither typing a number nor switching to free locations is offered.
        assertEquals(View.GONE, find<View>(R.id.editTextLocation).visibility)
        assertEquals(View.GONE, find<View>(R.id.switch_free_locations).visibility)
    }

    @Test
    fun dashboardShowsCountsTimesAndAnUnfinishedDay() {
        openList()
        // The worker's end time arrives by its own request. It is awaited so that the dashboard
        // has it to show.
        waitFor("worker time") { loggedInUser!!.endTime != null }
        shadowOf(activity).clickMenuItem(R.id.action_dashboard)
        waitForScreen<Time_Dashboard_Fragment>()
        val ids = listOf(R.id.textView1_1, R.id.textView1_2, R.id.textView1_3, R.id.textView1_4, R.id.textView1_5,
            R.id.textView2_1, R.id.textView2_2, R.id.textView2_3)
        // Eight dashboard fields are read in a fixed order. The first five are in row one and the
        // last three in row two.
        assertEquals(listOf("3", "1", "2", "Vid. lok. laikas:01:25:00", "Pral. laikas:01:25:00", "08:00:00", "Nebaigta", "02:50:00"),
            ids.map { text(it) })
        // The server's 00:15:00, plus the second the locations screen may have ticked since
        assertTrue(text(R.id.textViewPause).startsWith("00:15:0"))
    }
}
