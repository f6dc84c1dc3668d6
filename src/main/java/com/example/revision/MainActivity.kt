package com.example.revision

import android.graphics.Rect
import android.os.Bundle
import android.os.StrictMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupActionBarWithNavController
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import unnamed.Database

/**
 * Hosts the navigation graph and takes over back handling. Depending on which fragment is on
 * screen, a back press navigates directly, opens a logout/quit popup or waits for a recheck
 * confirmation. The activity also observes its own lifecycle, so a stop, like a destroy, releases
 * the device assignment.
 */
class MainActivity : AppCompatActivity(), LifecycleObserver {

    private lateinit var navController: NavController
    /**
     * True while any of the three popups is showing and set back to false by their dismiss
     * listeners. onBackPressed returns early while it is true, so a second popup is never stacked
     * on the first.
     */
    private var isPopupVisible = false
    /**
     * One Database instance per activity. onConfirmTaip reads it through the activity, so the
     * recheck steps use this same instance.
     */
    val database = Database()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registering the activity as its own observer is what makes onAppBackgrounded run on
        // every ON_STOP.
        lifecycle.addObserver(this)

        // Permits every operation for the main thread's policy, so StrictMode does not flag disk
        // or network access made on the UI thread.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        // The cast throws if the nav_host_fragment container holds anything other than a
        // NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController

        // Set the Navigation icon
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Handle the Up button click
        setupActionBarWithNavController(navController)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow is routed through onBackPressed, so it gets the same per-fragment
            // handling as the system back button instead of NavController's own up navigation.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Activity.onTouchEvent only receives touches that no view consumed. In practice this hides
     * the keyboard when the user taps an inert area outside the focused text field.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val view = this.currentFocus
        if (view is EditText) {
            val outRect = Rect()
            view.getGlobalVisibleRect(outRect)
            // Compares the touch's raw screen position with the field's visible rectangle. A null
            // event is treated as the point 0,0.
            if (!outRect.contains(event?.rawX?.toInt() ?: 0, event?.rawY?.toInt() ?: 0)) {
                hideKeyboard(view)
            }
        }
        return super.onTouchEvent(event)
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isPopupVisible) {
            return // Do not handle back press if popup is visible
        }

        // The first child of the NavHostFragment is taken as the visible destination. If the host
        // has no child yet, get(0) throws instead of yielding null.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            ?.childFragmentManager?.fragments?.get(0)

        // ScanFragment and RecheckLocationsFragment jump along fixed actions with no popup.
        // Locations and Main open the logout/quit popup. The two recheck screens wait for the save
        // confirmation.
        when (currentFragment) {
            is ScanFragment -> {
                // Handle back press for ScanFragment
                navController.navigate(R.id.action_scanDemo_to_locationsFragment)
            }

            is LocationsFragment -> {
                // Handle back press for LocationsFragment
                currentFragment.view?.let { showPopupWindowBackLocations(it) }
            }

            is ScansRecheckFragment -> {
                // Handle back press for ScansRecheckFragment
                currentFragment.view?.let {
                    // Runs on the main dispatcher so the popup can be shown and awaited. The
                    // navigation runs after showPopupWindowConfirm returns with either answer,
                    // because its Boolean is not checked.
                    CoroutineScope(Dispatchers.Main).launch {
                        showPopupWindowConfirm(it)
                        navController.navigate(R.id.action_ScansRecheckFragment_to_recheckLocationsFragment)
                    }
                }
            }

            is EditRecheckQuantityFragment -> {
                // Handle back press for EditRecheckQuantityFragment
                currentFragment.view?.let {
                    // Same flow as the ScansRecheckFragment branch: navigation waits until Taip or
                    // Ne has completed the confirmation.
                    CoroutineScope(Dispatchers.Main).launch {
                        showPopupWindowConfirm(it)
                        navController.navigate(R.id.action_editRecheckQuantityFragment_to_recheckLocationsFragment)
                    }
                }
            }

            is Main -> {
                // Handle back press for Main
                currentFragment.view?.let { showPopupWindowBackProjects(it) }
            }

            is RecheckLocationsFragment -> {
                // Handle back press for RecheckLocationsFragment
                navController.navigate(R.id.action_recheckLocationsFragment_to_locationsFragment)
            }

            else -> {
                // For all other fragments, handle back press normally
                super.onBackPressed()
            }
        }
    }


    /**
     * Leaves the current project while keeping the user logged in. It clears nomenclatures, stamps
     * endTime, starts two database requests and then navigates at once, without waiting for their
     * callbacks.
     */
    private fun closeProject(){
        nomenclatures!!.clear()
        loggedInUser!!.endTime = LocalDateTime.now().toString()
        database.postWorkerTime(
            {

            },
            { errorMessage ->
                // Handle error case
                println("Failed to post worker time: $errorMessage")
            }
        )
        // Both requests get empty success callbacks, and their failures are only printed to
        // standard output.
        database.deleteAssignedDevice(
            device!!.id,
            loggedInUser!!.id,
            {

            },
            { errorMessage ->
                // Handle error case
                println("Failed to confirm recheck location: $errorMessage")
            })
        // With two or more projects the worker goes back to the project list; with exactly one
        // there is nothing else to pick, so the login screen is shown. For example, a size of 2
        // leads to fragmentMain and a size of 1 to login. elapsedTime is reset on both paths.
        if (workerProjects!!.size > 1) {
            navController.navigate(R.id.action_locationsFragment_to_fragmentMain)
            elapsedTime = 0L
        } else {
            navController.navigate(R.id.action_locationsFragment_to_login)
            elapsedTime = 0L
        }
    }

    /**
     * Builds the back popup for the locations screen: close, log out, quit the app and, only for
     * workers with several projects, quit the project.
     */
    private fun showPopupWindowBackLocations(view: View) {
        isPopupVisible = true

        // Inflate the popup layout
        val popupInflater = LayoutInflater.from(this)
        val popupView = popupInflater.inflate(R.layout.popup_back_locations, null)

        // Create the popup window
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Show the popup window at the center of the screen
        popupWindow.setOnDismissListener {
            isPopupVisible = false // Update the flag when the popup is dismissed
        }
        // The dismiss listener is attached before showing, so every dismissal, including the
        // button handlers below, clears isPopupVisible.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)

        // Handle button clicks in the popup layout
        val buttonClose: ImageButton = popupView.findViewById(R.id.buttonClose)
        val buttonLogout: Button = popupView.findViewById(R.id.buttonLogout)
        val buttonQuitApp: Button = popupView.findViewById(R.id.buttonQuitApp)
        val buttonQuitProject: Button = popupView.findViewById(R.id.buttonQuitProject)

        // Quit-project is offered only when the worker has another project to return to, matching
        // the branch in closeProject.
        if (workerProjects!!.size > 1) {
            buttonQuitProject.visibility = View.VISIBLE
        } else {
            buttonQuitProject.visibility = View.GONE
        }
        buttonClose.setOnClickListener {
            // Close the popup window
            popupWindow.dismiss()
        }

        // Log out repeats closeProject's worker-time and device requests. It then also clears the
        // user cache and always goes to login, whatever the project count.
        buttonLogout.setOnClickListener {
            // Handle log out action
            // Close the popup window
            popupWindow.dismiss()
            nomenclatures!!.clear()
            loggedInUser!!.endTime = LocalDateTime.now().toString()
            database.postWorkerTime(
                {

                },
                { errorMessage ->
                    // Handle error case
                    println("Failed to post worker time: $errorMessage")
                }
            )
            database.deleteAssignedDevice(
                device!!.id,
                loggedInUser!!.id,
                {

                },
                { errorMessage ->
                    // Handle error case
                    println("Failed to confirm recheck location: $errorMessage")
                })
            elapsedTime = 0L
            userCacheManager!!.clearCache()
            navController.navigate(R.id.action_locationsFragment_to_login)
        }
        // Quit runs the same two requests, but the process ends right after they are started, and
        // nothing waits for their callbacks.
        buttonQuitApp.setOnClickListener {
            // Handle quit action
            popupWindow.dismiss()
            nomenclatures!!.clear()
            loggedInUser!!.endTime = LocalDateTime.now().toString()
            database.postWorkerTime(
                {

                },
                { errorMessage ->
                    // Handle error case
                    println("Failed to post worker time: $errorMessage")
                }
            )
            database.deleteAssignedDevice(
                device!!.id,
                loggedInUser!!.id,
                {

                },
                { errorMessage ->
                    // Handle error case
                    println("Failed to confirm recheck location: $errorMessage")
                })
            elapsedTime = 0L
            // finishAffinity finishes this activity and every activity below it in the task;
            // exitProcess(0) then terminates the process.
            finishAffinity()
            exitProcess(0)
        }
        // Dismisses first so the flag is cleared before closeProject navigates away.
        buttonQuitProject.setOnClickListener {
            popupWindow.dismiss()
            closeProject()
        }
    }

    /**
     * Reuses the locations popup layout with quit-project always hidden. Here log out and quit
     * skip the worker-time and device requests: they only clear the cache and navigate, or exit.
     */
    private fun showPopupWindowBackProjects(view: View) {
        isPopupVisible = true

        // Inflate the popup layout
        val popupInflater = LayoutInflater.from(this)
        val popupView = popupInflater.inflate(R.layout.popup_back_locations, null)

        // Create the popup window
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Show the popup window at the center of the screen
        popupWindow.setOnDismissListener {
            isPopupVisible = false // Update the flag when the popup is dismissed
        }
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)

        // Handle button clicks in the popup layout
        val buttonClose: ImageButton = popupView.findViewById(R.id.buttonClose)
        val buttonLogout: Button = popupView.findViewById(R.id.buttonLogout)
        val buttonQuitApp: Button = popupView.findViewById(R.id.buttonQuitApp)
        val buttonQuitProject: Button = popupView.findViewById(R.id.buttonQuitProject)

        buttonQuitProject.visibility = View.GONE

        buttonClose.setOnClickListener {
            // Close the popup window
            popupWindow.dismiss()
        }

        buttonLogout.setOnClickListener {
            // Handle log out action
            // Close the popup window
            popupWindow.dismiss()
            userCacheManager!!.clearCache()
            navController.navigate(R.id.action_fragmentMain_to_login)
        }
        buttonQuitApp.setOnClickListener {
            // Handle quit action
            popupWindow.dismiss()
            finishAffinity()
            exitProcess(0)
        }
    }

    /**
     * ON_STOP fires whenever the activity leaves the foreground, so the device assignment is
     * released each time the app is backgrounded, not only on exit.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        performExitCleanup()
    }

    /**
     * Does nothing while nobody is logged in, or on a rotation, which recreates the activity and
     * keeps the device.
     */
    private fun performExitCleanup() {
        // The null checks keep the !! below from throwing. On a normal finish, both ON_STOP and
        // onDestroy reach this point, so the delete request can be sent twice in one session.
        if (isChangingConfigurations || device == null || loggedInUser == null) return
        database.deleteAssignedDevice(
            device!!.id,
            loggedInUser!!.id,
            {

            },
            { errorMessage ->
                // Handle error case
                println("Failed to confirm recheck location: $errorMessage")
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        performExitCleanup()
    }
    /**
     * Suspends until a button completes deferredResult. It returns false for Ne, and for Taip
     * whether all three saves succeeded. Only the two button handlers complete the deferred, so if
     * the popup is dismissed any other way, the caller stays suspended.
     */
    private suspend fun showPopupWindowConfirm(view: View): Boolean {
        val popupInflater = LayoutInflater.from(this)
        val popupView = popupInflater.inflate(R.layout.popup_confirm_recheck, null)

        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0)
        // Unlike the other popups, the flag is set after showing. Both steps still run on the main
        // thread before any further back press can be processed.
        isPopupVisible = true
        popupWindow.setOnDismissListener { isPopupVisible = false }

        val buttonTaip: Button = popupView.findViewById(R.id.buttonTaip)
        val buttonNe: Button = popupView.findViewById(R.id.buttonNe)

        val deferredResult = CompletableDeferred<Boolean>()

        // Taip dismisses the popup and runs the saves on the IO dispatcher. deferredResult is
        // completed only at the end of onConfirmTaip, so the caller's navigation waits for all
        // three steps.
        buttonTaip.setOnClickListener {
            popupWindow.dismiss()
            CoroutineScope(Dispatchers.IO).launch {
                onConfirmTaip(this@MainActivity, deferredResult)
            }
        }

        // Ne clears the recheck state on the main thread and answers false without saving
        // anything.
        buttonNe.setOnClickListener {
            // Reset the recheck state
            resetRecheckState()
            popupWindow.dismiss()
            deferredResult.complete(false)
        }
        return deferredResult.await()
    }

    // Runs a callback-based database step and suspends until it reports success or failure
    suspend fun awaitDbStep(invoke: (success: () -> Unit, failure: () -> Unit) -> Unit): Boolean =
        suspendCancellableCoroutine { cont ->
            val resumed = AtomicBoolean(false)
            // Lets a continuation be resumed only once, since resuming it twice throws. Extra
            // success or failure calls from the same step are ignored.
            fun resumeOnce(value: Boolean) {
                // compareAndSet is atomic because the database callbacks and the catch block may
                // race on different threads.
                if (resumed.compareAndSet(false, true)) {
                    cont.resume(value)
                }
            }
            try {
                invoke(
                    { resumeOnce(true) },
                    { resumeOnce(false) }
                )
            } catch (error: Exception) {
                // A synchronous exception counts as a failed step, so onConfirmTaip goes on to the
                // next one.
                error.printStackTrace()
                resumeOnce(false)
            }
        }
}

/**
 * Saves the recheck: the new scans, the corrected quantities (postRecheck sends only the scans
 * marked recheck) and the deletions. Each step runs even if an earlier one failed. The recheck
 * state is then reset as in the Ne branch, and deferredResult gets whether every step succeeded.
 */
suspend fun onConfirmTaip(activity: MainActivity, deferredResult: CompletableDeferred<Boolean>) {
    // The three steps run one after another in the caller's IO context, and each is awaited before
    // the next starts.
    val database = activity.database
    val scansSaved = activity.awaitDbStep { success, failure ->
        database.postRecheckScans({ success() }, { failure() })
    }
    val recheckSaved = activity.awaitDbStep { success, failure ->
        database.postRecheck(scansRecheck.orEmpty(), { success() }, { failure() })
    }
    val deletionsSaved = activity.awaitDbStep { success, failure ->
        database.deleteScans(deletionScansIds, { success() }, { failure() })
    }
    // Switches to the main thread so the reset happens there, as in the Ne branch. For example,
    // true, false and true results complete the deferred with false.
    withContext(Dispatchers.Main) {
        resetRecheckState()
        deferredResult.complete(scansSaved && recheckSaved && deletionsSaved)
    }
}

/** Clears the recheck state, whether the recheck was saved (Taip) or left (Ne). */
private fun resetRecheckState() {
    // Each list is replaced with a new empty instance rather than cleared, so any code still
    // holding the old list keeps its contents.
    selectedNomenclature = null
    currentRecheckLocation = null
    scansRecheck = mutableListOf()
    newScansRecheck = mutableListOf()
    deletionScansIds = mutableListOf()
}
