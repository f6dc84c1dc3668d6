/*
 * Tests counting at one location. Each test opens location 0101 through openScan and types into
 * the screen's fields with enter, which also runs the screen's delayed steps. It then checks the
 * result in three places: the screen's views, the pending scans the app holds together with their
 * cache, and the scans in the server's store. Popups, the toolbar menu and sounds are reached
 * through tap, menu and assertPlayed. Effects on the server arrive asynchronously, so they are
 * checked with waitFor, while direct screen changes are asserted at once.
 */
package com.example.revision

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Scanning a location (ScanFragment) and the item search, from the locations list against the stand-in. */
class ScanTest : AppTest() {
    /**
     * Every MediaPlayer shadow created during the test, in creation order; assertPlayed demands
     * exactly one, so a test that makes two sounds fails there.
     */
    private val sounds = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun keepSounds() { // the sounds played are kept
        // JUnit makes a new instance for each test, so this list starts empty; the listener is set
        // again before every test so that it adds to the new list.
        ShadowMediaPlayer.setCreateListener { _, shadow -> sounds += shadow }
    }

    /** Opens the project and taps location 0101 (Priskirta to Jonas) in the locations list. */
    private fun openScan(): ScanFragment {
        openProject()
        // Waits until both the button and the logged-in worker's start time are present, so the
        // click comes after the list and the worker's times have loaded.
        waitFor("location 0101 and the worker's times") { locationButton("0101") != null && loggedInUser!!.startTime != null }
        locationButton("0101")!!.performClick()
        // later() runs once more after the screen shows, so its delayed set-up is done before a
        // test types anything.
        return waitForScreen<ScanFragment>().also { later() }
    }

    /** Types the text into the field and presses Done, then lets the screen's delayed steps run. */
    override fun enter(id: Int, value: String, root: View) {
        super.enter(id, value, root)
        // Running later() after each entry lets a test assert straight after enter without
        // waitFor; results on the server still need waitFor.
        later()
    }

    /**
     * Barcode first, then quantity: in these tests the scan is added once the quantity is entered,
     * unless a fixed quantity is set (see aFixedQuantityAddsEachBarcodeAtOnce...).
     */
    private fun scan(barcode: String, quantity: String) {
        enter(R.id.input_barcode, barcode)
        enter(R.id.input_quantity, quantity)
    }

    /** The one sound made was this one, played to its end and then released. */
    private fun assertPlayed(sound: Int) = assertEquals(DataSource.toDataSource("android.resource://com.example.revision/$sound") to
        ShadowMediaPlayer.State.END, sounds.single().let { it.dataSource to it.state })

    private fun tap(id: Int, root: View = popup()) {
        // The view is looked up under root, which is the popup unless another root is passed, and
        // later() runs after the click.
        root.findViewById<View>(id).performClick()
        later()
    }

    private fun menu(): Menu {
        // Depth-first walk from the view itself through every descendant.
        fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        // The menu of the first Toolbar in the window is looked up anew on every call, so a title
        // read after an action shows the changed state.
        return all(activity.window.decorView).filterIsInstance<Toolbar>().first().menu
    }

    /**
     * Scans in the server's store at location 0101, in the order they were stored; the filter is
     * by location number only.
     */
    private fun serverScans() = store.scans.filter { it.lokacija == "0101" }

    @Test
    fun countsAnItemIntoTheListCacheAndServer() {
        // The worker's start of work is cleared on the server first, so the wait below shows that
        // the first counted item sets it again.
        store.projectWorkers.first { it.workerId == 1 && it.projectId == 1 }.startOfWork = null
        openScan()
        enter(R.id.input_barcode, "4770001000011")
        // The barcode alone fills in the item's name and unit.
        assertEquals(listOf("Pienas 2,5 % 1 l", "vnt"), listOf(text(R.id.label_pavadinimas), text(R.id.label_measure)))
        enter(R.id.input_quantity, "3")
        // The first scan at the location both starts it (status Pradėta with a start time) and
        // records the worker's start of work on the server.
        waitFor("the location started and the work start") {
            location("0101").let { it.status == "Pradėta" && it.startTime != null } &&
                store.projectWorkers.first { it.workerId == 1 && it.projectId == 1 }.startOfWork != null
        }
        // After one scan with quantity 3, the three counter labels reach 1, 1 and 3.
        waitFor("the counters") { labels() == listOf("Prekių: 1", "Eilučių: 1", "Kiekis: 3") }
        val scan = scans!!.single()
        // The pending scan keeps the barcode, location 0101 and shelf 1, and the cache holds the
        // same list.
        assertEquals(listOf("4770001000011", "0101", "1"), listOf(scan.barcode, scan.location, scan.shelf))
        assertEquals(listOf(scan), ScanCacheManager(activity).loadScans())
        // Both trims on: the last digit goes, then the leading zeros
        menu().performIdentifierAction(R.id.action_delete_last_nr, 0)
        menu().performIdentifierAction(R.id.action_delete_zeros, 0)
        // After the toggle, the item's title changes to its switch-off text, which shows that the
        // toggle took effect.
        assertEquals("Išjungti pask. nr. naik.", menu().findItem(R.id.action_delete_last_nr).title.toString())
        // 0047700010000289 loses its last digit to become 004770001000028, then its leading zeros
        // to become 4770001000028, which is then looked up and named.
        enter(R.id.input_barcode, "0047700010000289")
        assertEquals(listOf("4770001000028", "Duona juoda 800 g"), listOf(text(R.id.input_barcode), text(R.id.label_pavadinimas)))
    }

    @Test
    fun aQuantityOverTheLimitPlaysTheErrorSoundAndAlertsInsteadOfAdding() {
        openScan()
        scan("4770001000035", "1500") // kg: at most 1000
        // The alert names the last scanned barcode.
        assertEquals("Paskutinis skenuotas barkodas:\n 4770001000035", text(R.id.tv_info, popup()))
        // The quantity field is left at 1000, the highest allowed, and no pending scan is added.
        assertEquals("1000", text(R.id.input_quantity))
        assertPlayed(R.raw.errorsound)
        assertTrue(scans!!.isEmpty())
    }

    @Test
    fun changingTheShelfSendsThePendingScans() {
        openScan()
        scan("4770001000011", "3")
        scan("4770001000028", "2")
        // Moving to the next shelf sends the two pending scans, which were counted on shelf 1.
        click(R.id.btn_plus)
        waitFor("two scans on the server") { serverScans().size == 2 }
        waitFor("none pending") { scans!!.isEmpty() }
        assertEquals("2", text(R.id.tv_number))
        scan("DZ/0042", "5")
        // Typing a shelf number also sends whatever is pending.
        enter(R.id.tv_number, "7")
        waitFor("the third scan on the server") { serverScans().size == 3 }
        // Each scan keeps the shelf it was counted on: the DZ/0042 scan went out after the shelf
        // became 7, but it is stored with 2.
        assertEquals(listOf("1" to 3.0, "1" to 2.0, "2" to 5.0), serverScans().map { it.lentyna to it.kiekis })
    }

    @Test
    fun aFixedQuantityAddsEachBarcodeAtOnceAndTwentyPendingGoByThemselves() {
        openScan()
        // Three steps up and one down leave a fixed quantity of 2, which is also put into the
        // quantity field.
        repeat(3) { click(R.id.btn_plus1) }
        click(R.id.btn_minus1)
        assertEquals(listOf("2", "2"), listOf(text(R.id.tv_number1), text(R.id.input_quantity)))
        // With a fixed quantity, each barcode is added as soon as it is entered; nineteen stay
        // pending.
        repeat(19) { enter(R.id.input_barcode, "4770001000011") }
        assertEquals(19, scans!!.size)
        // The twentieth pending scan makes the app send all twenty with no other action.
        enter(R.id.input_barcode, "4770001000028")
        waitFor("twenty scans on the server") { serverScans().size == 20 }
        assertTrue(serverScans().all { it.kiekis == 2.0 })
        waitFor("none pending") { scans!!.isEmpty() }
    }

    @Test
    fun anUnknownBarcodeCanBeCreatedOrSearchedFor() {
        openScan()
        enter(R.id.input_barcode, "4779999")
        // An unknown barcode plays the errorv3 sound and opens a question that quotes the barcode.
        assertPlayed(R.raw.errorv3)
        assertTrue(text(R.id.textViewQuestion5, popup()).endsWith("Barkodas:4779999"))
        // Taip opens the form for the new item; its code and name are typed and sent.
        tap(R.id.buttonTaip)
        popup().findViewById<EditText>(R.id.codeEditText).setText("X-1")
        popup().findViewById<EditText>(R.id.nameEditText).setText("Sūris")
        tap(R.id.popupButton)
        // The server's data holds the new item marked as recognised, and the app's item list has
        // it too, so a second scan of the barcode shows its name.
        waitFor("the new item on the server, recognised") { store.nomenclatures.any { it.barkodas == "4779999" && it.pavadinimas == "Sūris" && it.arAtpazintas } }
        waitFor("the new item known here") { nomenclatures!!.any { it.barcode == "4779999" } }
        enter(R.id.input_barcode, "4779999")
        assertEquals("Sūris", text(R.id.label_pavadinimas))
        // "Ne": the item search opens with the code
        enter(R.id.input_barcode, "477000100001")
        // The code 477000100001 has no exact match, so Ne is answered; the search finds the one
        // item, 4770001000011, whose barcode contains it.
        tap(R.id.buttonNe)
        waitForScreen<NomenclaturesFragment>()
        waitFor("the search result") { rowViews(R.id.recycler_nomenclatures).size == 1 }
        assertEquals("477000100001", text(R.id.search_field))
        rowViews(R.id.recycler_nomenclatures)[0].performClick()
        waitForScreen<ScanFragment>().also { later() }
        // Picking the row returns to the scan screen with the full barcode and name filled in, and
        // a quantity then adds a scan for it.
        assertEquals(listOf("4770001000011", "Pienas 2,5 % 1 l"), listOf(text(R.id.input_barcode), text(R.id.label_pavadinimas)))
        enter(R.id.input_quantity, "4")
        assertEquals(4.0, scans!!.single().quantity, 0.0)
    }

    @Test
    fun aFailedCreationIsToldByAToast() {
        openScan()
        enter(R.id.input_barcode, "4779999")
        tap(R.id.buttonTaip)
        // With the server stopped, the create request gets no answer; the toast text is the
        // literal false.
        server.stop()
        tap(R.id.popupButton)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "false" }
    }

    @Test
    fun theItemSearchFindsByNameOrCodeMarksUnknownItemsAndReturnsThePick() {
        openScan()
        click(R.id.button_search)
        waitForScreen<NomenclaturesFragment>()
        assertEquals("Nomenklatūros:5", activity.supportActionBar?.title)
        enter(R.id.search_field, "duona")
        // A lower-case part of a name finds the row with code 10002, and a code finds its own row.
        waitFor("found by name") { rowViews(R.id.recycler_nomenclatures).map { text(R.id.tv_code, it) } == listOf("10002") }
        enter(R.id.search_field, "N-001")
        waitFor("found by code") { rowViews(R.id.recycler_nomenclatures).map { text(R.id.tv_code, it) } == listOf("N-001") }
        val barcode = rowViews(R.id.recycler_nomenclatures)[0].findViewById<TextView>(R.id.tv_barcode)
        // The barcode of N-001 is drawn red and bold, the mark for an item that is not recognised.
        assertEquals(Color.RED to Typeface.BOLD, barcode.currentTextColor to barcode.typeface.style)
        rowViews(R.id.recycler_nomenclatures)[0].performClick()
        waitForScreen<ScanFragment>().also { later() }
        // The pick is handed back to the scan screen with its barcode and name.
        assertEquals(listOf("2000000000015", "Nauja prekė"), listOf(text(R.id.input_barcode), text(R.id.label_pavadinimas)))
    }

    @Test
    fun theCalculatorEvaluatesLeftToRightIntoTheQuantity() {
        openScan()
        click(R.id.icon_calculator)
        val calc = popup()
        val value = calc.findViewById<EditText>(R.id.input_value)
        value.setText("2")
        // Each operator press takes the field's value and leaves the field ready for the next
        // operand, so append gives 3 and then 1.5.
        tap(R.id.button_add, calc)
        value.append("3")
        tap(R.id.button_multiply, calc)
        value.append("1.5")
        tap(R.id.button_ok, calc)
        // Evaluated left to right, (2 + 3) × 1.5 = 7.5; with multiplication first it would be 2 +
        // 4.5 = 6.5.
        assertEquals("7.5", text(R.id.input_quantity))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoIsCountedIntoTheCalculator() {
        // Native graphics are needed so that the bitmap below is really drawn and compressed to
        // JPEG.
        openScan()
        click(R.id.icon_calculator)
        val calc = popup()
        // The camera: the photo is written to the file the app offers
        fun takePhoto(write: (File) -> Unit) {
            tap(R.id.button_photo, calc)
            // The camera request is taken from the activity's started-for-result intents; its
            // EXTRA_OUTPUT URI names the file to write.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The file goes into camera_photos under the app's external Pictures folder, named by
            // the URI's last segment; the result is then delivered as RESULT_OK with no data.
            write(File(File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera_photos"), uri.lastPathSegment!!))
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        }
        // A file that is not an image comes back as an upload error toast.
        takePhoto { it.writeText("no picture") }
        waitFor("the upload error") { ShadowToast.getTextOfLatestToast()?.startsWith("Error:") == true }
        takePhoto { file ->
            val bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                for (x in listOf(40f, 120f, 200f)) drawCircle(x, 80f, 25f, Paint().apply { color = Color.BLACK })
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // The count is written into the calculator's value field.
        waitFor("the count") { text(R.id.input_value, calc) == "3" }
    }

    @Test
    fun aPendingScanCanBeEditedOrDeleted() {
        openScan()
        scan("4770001000011", "3")
        scan("4770001000028", "2")
        waitFor("two rows") { rowViews(R.id.recycler_scans).size == 2 }
        rowViews(R.id.recycler_scans)[0].performClick() // the newest first
        later()
        enter(R.id.quantityEditText, "", popup()) // left empty: nothing changes
        enter(R.id.quantityEditText, "7", popup())
        // The newest row is the 4770001000028 scan with quantity 2; changing it to 7 makes the
        // total 3 + 7 = 10.
        waitFor("the new quantity") { labels()[2] == "Kiekis: 10" }
        // Row 1 is then the older 4770001000011 scan, which its delete button removes.
        rowViews(R.id.recycler_scans)[1].findViewById<View>(R.id.button_delete).performClick()
        waitFor("one row") { rowViews(R.id.recycler_scans).size == 1 }
        assertEquals(listOf("4770001000028" to 7.0), scans!!.map { it.barcode to it.quantity })
        // The cache follows both the edit and the deletion.
        assertEquals(scans, ScanCacheManager(activity).loadScans())
        assertEquals("Eilučių: 1", labels()[1])
    }

    @Test
    fun endingTheLocationSendsTheScansAndFinishesIt() {
        openScan()
        scan("4770001000011", "3")
        // Ending the location goes through the menu and then a Taip confirmation.
        menu().performIdentifierAction(R.id.action_end_location, 0)
        tap(R.id.buttonTaip)
        waitForScreen<LocationsFragment>()
        waitFor("the scan on the server") { serverScans().size == 1 }
        waitFor("the location finished") { location("0101").let { it.status == "Baigta" && it.endTime != null } }
        // The location's button on the list is tinted with the finished colour.
        waitFor("shown finished") { locationButton("0101")?.backgroundTintList?.defaultColor == activity.getColor(R.color.status_completed_bg) }
    }

    @Test
    fun backReturnsToTheLocationsAndSendsThePendingScans() {
        openScan()
        scan("4770001000011", "3")
        // Pressing back alone is enough to send the pending scan.
        activity.onBackPressed()
        waitForScreen<LocationsFragment>()
        waitFor("the scan on the server") { serverScans().size == 1 }
    }
}
