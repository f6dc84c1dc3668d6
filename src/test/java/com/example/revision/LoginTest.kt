/*
 * Drives the Login screen and the ways out of a project, checking the UI and the server's store
 * side by side. Tests reach the Login screen, or a project through the shared helpers, then act
 * through spinners, menu items, dialogs and back popups. Device assignments and the end of work
 * are read from the store under its lock, because the server changes them on its own threads.
 * Activity lifecycle calls on the controller check what happens to requests and assignments when
 * the app is destroyed, recreated or stopped.
 */
package com.example.revision

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Logging in, picking a project, and leaving again through the back popups. */
class LoginTest : AppTest() {
    /** Presses back and returns the popup MainActivity opens, wide enough for its labels. */
    @Suppress("DEPRECATION")
    private fun backPopup(): View {
        // Back is pressed and the looper idled, so that the popup exists before its content is
        // read. The width check catches a popup laid out too narrow for its labels.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        return popup().also { assertTrue("popup ${it.width} px wide", it.width >= 280) }
    }

    /**
     * Locks the store as the server does while routing, so the filter never walks a list that a
     * request is changing.
     */
    private fun assignedDevices(worker: Int) = synchronized(store) { store.deviceAssignments.filter { it.workerId == worker } }

    @Test
    fun filtersWorkersByCompanyAndReloadsOnSwipe() {
        waitForScreen<Login>()
        // The company spinner holds three entries; index 2 is picked next.
        waitFor("workers") { spinnerItems(R.id.spinner_company).size == 3 }
        find<Spinner>(R.id.spinner_company).setSelection(2)
        // The employee spinner keeps a prompt as its first entry, followed by the workers of the
        // chosen company.
        waitFor("UAB Apskaita's workers") { spinnerItems(R.id.spinner_employee) == listOf("Pasirinkite vartotoją", "Petras Petraitis") }
        // A worker under a new company is added in the store only. Just the swipe's refetch can
        // bring it into the spinners.
        synchronized(store) { store.workers += stubs.Worker(4, "Rasa", "Rasaitė", "UAB Naujoji") }
        pullToRefresh(R.id.swipe_refresh)
        // Both the new company and its worker come last in their spinners.
        waitFor("the new worker") { spinnerItems(R.id.spinner_company).last() == "UAB Naujoji" && spinnerItems(R.id.spinner_employee).last() == "Rasa Rasaitė" }
    }

    @Test
    fun savesTheScannerChosenInTheDialog() {
        waitForScreen<Login>()
        shadowOf(activity).clickMenuItem(R.id.action_change_scanner)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val spinner = shadowOf(dialog).view as Spinner
        // Devices load into the dialog's spinner asynchronously; four entries mean they arrived.
        waitFor("devices in the dialog") { spinner.count == 4 }
        spinner.setSelection(2)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Choosing a scanner writes its name to scanner.txt and sets the global device, 12 for
        // this one, straight away.
        assertEquals("Skeneris B", File(activity.getExternalFilesDir(null), "scanner.txt").readText())
        assertEquals(12, device!!.id)
        // The Login screen's own scanner spinner then lists the chosen one first.
        waitFor("the scanner list") { spinnerItems(R.id.spinner_tool).first() == "Skeneris B" }
    }

    @Test
    fun logsInOnlyWithAWorkerPicked() {
        waitForScreen<Login>()
        // The permissions are asked for in one request: a second would be dropped while the first is open
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
            .containsAll(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)))
        // Devices are awaited first, so that the refusal below comes from the missing worker and
        // not from an empty device list.
        waitFor("devices") { (screen() as Login).devices.isNotEmpty() }
        click(R.id.submit_button)
        assertEquals("Pasirinkite vartotoją ir skanerį", ShadowToast.getTextOfLatestToast())
        // A refused submit leaves nobody logged in.
        assertNull(loggedInUser)
        login()
        assertEquals("Jonas Jonaitis", loggedInUser!!.fullname)
        // 11 is the device of the scanner saved before start, AppTest's default.
        assertEquals(11, device!!.id)
        // The logged-in worker's name is also kept in the user cache.
        assertEquals("Jonas Jonaitis", UsersCacheManager(activity).loadUser())
    }

    @Test
    fun opensAProjectOfTheWorkerWithTheDeviceAssigned() {
        login()
        waitFor("both projects") { projectButton("Maxima Kaunas") != null && projectButton("Senukai Vilnius") != null }
        projectButton("Senukai Vilnius")!!.performClick()
        waitForScreen<LocationsFragment>()
        // Opening the second project loads its three nomenclatures into the global list.
        assertEquals(3, nomenclatures!!.size)
        // The list must equal exactly one pair. This proves the worker holds the device for this
        // project and for no other.
        waitFor("the device assignment") { assignedDevices(1).map { it.projectId to it.deviceId } == listOf(2 to 11) }
    }

    @Test
    fun logsOutFromTheLocationsPopup() {
        // Logs in as another worker (id 3 in the store) and opens one of that worker's projects.
        openProject("Rimi Klaipėda", "Petras Petraitis")
        val popup = backPopup()
        // On this popup the quit-project button is hidden, and only logout is offered.
        assertEquals(View.GONE, popup.findViewById<View>(R.id.buttonQuitProject).visibility)
        popup.findViewById<View>(R.id.buttonLogout).performClick()
        waitForScreen<Login>()
        waitFor("the end of work and the device released") {
            // Logout must both record the end of work on the worker's project link and remove
            // every device assignment of that worker.
            synchronized(store) { store.projectWorkers.first { it.workerId == 3 }.endOfWork } != null && assignedDevices(3).isEmpty()
        }
        controller.pause().stop() // nobody is logged in: nothing to release
    }

    @Test
    fun quitsTheProjectToTheListAndLogsOutFromThere() {
        openProject()
        // For the default worker the same popup offers quitting the project. That leads back to
        // the project list, where logout is the only way out.
        backPopup().findViewById<View>(R.id.buttonQuitProject).performClick()
        waitForScreen<Main>()
        val popup = backPopup()
        assertEquals(View.GONE, popup.findViewById<View>(R.id.buttonQuitProject).visibility)
        popup.findViewById<View>(R.id.buttonLogout).performClick()
        waitForScreen<Login>()
    }

    @Test
    fun logsOutFromTheLocationsMenu() {
        openProject()
        shadowOf(activity).clickMenuItem(R.id.logout)
        waitForScreen<Login>()
        // Logging out from the menu empties the cached user.
        assertEquals("", UsersCacheManager(activity).loadUser())
    }

    @Test
    fun answersAfterTheLoginScreenIsGoneAreDropped() {
        // Crashes on background threads would not fail the test by themselves. They are therefore
        // collected through the default handler and compared with an empty list.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            // Destroys the Login screen while its first requests may still be in flight. settle
            // then lets their answers arrive.
            controller.pause().stop().destroy()
            settle(1000)
            assertEquals(emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
        } finally {
            // The previous handler is put back even when the assertion fails, so later tests
            // report crashes as before.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun releasesTheDeviceWhenTheAppStops() {
        openProject()
        waitFor("the device assignment") { assignedDevices(1).isNotEmpty() }
        // Recreating the activity, as a rotation does, must not release the device.
        controller.recreate() // a rotation keeps it
        settle()
        assertEquals(1, assignedDevices(1).size)
        // Stopping the activity releases the assignment, and the wait sees it leave the store.
        controller.pause().stop()
        waitFor("the device released") { assignedDevices(1).isEmpty() }
    }
}
