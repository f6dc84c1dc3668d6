package com.example.revision

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import stubs.StubServer
import stubs.startStubServer
import java.io.File
import java.time.Duration

/** Runs MainActivity against the stand-in server, started fresh for each test on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    lateinit var server: StubServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val store get() = server.store

    /** The scanner saved in scanner.txt before the app starts (null: none saved). */
    open val savedScanner: String? = "Skeneris A"

    @Before
    fun startServerAndApp() {
        server = startStubServer()
        System.setProperty("api.url", server.baseUrl)
        // The app keeps its state in globals, which outlive one test in Robolectric's sandbox.
        nomenclatures = mutableListOf(); newnomenclatures = mutableListOf(); nomenclatureSearch = ""
        scans = mutableListOf(); scansRecheck = mutableListOf(); scansInServer = mutableListOf()
        newScansRecheck = mutableListOf(); deletionScansIds = mutableListOf(); workers = mutableListOf()
        loggedInUser = null; device = null; currentProject = null; workerProjects = mutableListOf()
        deleteLastNumber = false; deleteZeros = false; selectedNomenclature = null; fixedQuantity = 0
        isSwitched = false; currentLocation = null; workerLocations = mutableListOf(); currentShelf = "0"
        currentRecheckLocation = null; elapsedTime = 0L; scanCacheManager = null; userCacheManager = null
        // The phone's shared storage, which Login asks about
        ShadowEnvironment.addExternalDir("storage")
        // The sounds the app plays, known to Robolectric's media player
        for (sound in listOf(R.raw.errorsound, R.raw.errorv3)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.example.revision/$sound"), ShadowMediaPlayer.MediaInfo(300, 0))
        }
        val dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null)
        savedScanner?.let { File(dir, "scanner.txt").writeText(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        online() // the app's normal state
    }

    @After
    fun stopServer() {
        // A send still under way holds the app's global send lock, which outlives the test
        waitFor("scans to be sent") { !sendScansMutex.isLocked }
        server.stop()
    }

    /** Runs the main looper until the condition holds: the server's answers arrive from other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Lets pending work settle: the looper runs for a while with no condition. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** The fragment on screen. */
    fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        ?.childFragmentManager?.fragments?.firstOrNull()

    inline fun <reified T : Fragment> waitForScreen(): T {
        waitFor("screen ${T::class.simpleName}") { screen() is T && screen()!!.view != null }
        return screen() as T
    }

    fun <T : View> find(id: Int): T = activity.findViewById(id)

    fun spinnerItems(id: Int): List<String> = find<Spinner>(id).let { s -> (0 until s.count).map { s.getItemAtPosition(it).toString() } }

    fun click(id: Int) {
        find<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logs in as the worker with the saved scanner, from the Login screen. */
    fun login(worker: String = "Jonas Jonaitis") {
        waitForScreen<Login>()
        waitFor("workers and devices") { spinnerItems(R.id.spinner_employee).contains(worker) && (screen() as Login).devices.isNotEmpty() }
        find<Spinner>(R.id.spinner_employee).setSelection(spinnerItems(R.id.spinner_employee).indexOf(worker))
        click(R.id.submit_button)
        waitForScreen<Main>()
    }

    /** Logs in and picks the project by name; ends on the locations screen. */
    fun openProject(project: String = "Maxima Kaunas", worker: String = "Jonas Jonaitis"): LocationsFragment {
        login(worker)
        waitFor("project $project") { projectButton(project) != null }
        projectButton(project)!!.performClick()
        return waitForScreen()
    }

    fun projectButton(name: String): Button? =
        rowViews(R.id.recycler_projects).map { it.findViewById<Button>(R.id.button_project) }.firstOrNull { it.text == name }

    /** The phone's network, with or without the internet capability the app checks for (Robolectric's has none). */
    fun online(on: Boolean = true) {
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /** Lets the screen's delayed steps (focus moves, posts, timers) run, as a second passes on a phone. */
    fun later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** What a swipe down ends in: the refresh listener the screen set on its SwipeRefreshLayout. */
    fun pullToRefresh(id: Int) {
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(find(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The row views a RecyclerView shows, top to bottom. */
    fun rowViews(id: Int): List<View> = find<RecyclerView>(id).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /** The buttons of the locations list, top to bottom. */
    fun locationButtons(): List<Button> = rowViews(R.id.recycler_locations).map { it.findViewById(R.id.button_location) }

    /** The locations list's button of the location number (null: not shown). */
    fun locationButton(nr: String): Button? = locationButtons().firstOrNull { it.text == nr }

    /** The stand-in's location of the number. */
    fun location(nr: String) = store.locations.first { it.locationNumber == nr }

    /** The text of the view, on the screen or in the given view. */
    fun text(id: Int, root: View = activity.window.decorView) = root.findViewById<TextView>(id).text.toString()

    /** The counters of a scanning screen: items, rows, quantity. */
    fun labels() = listOf(R.id.tv_label1, R.id.tv_label2, R.id.tv_label3).map { text(it) }

    /** Types into the field and presses Done. */
    open fun enter(id: Int, value: String, root: View = activity.window.decorView) {
        root.findViewById<EditText>(id).apply { setText(value); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The popup window opened last (null: none yet). */
    fun latestPopup(): PopupWindow? = shadowOf(activity.application).latestPopupWindow

    /** The content of the popup window opened last. */
    fun popup(): View = latestPopup()!!.contentView
}
