/*
 * Wraps calls to one REST base URL, building requests from session globals imported from the
 * revision package: logged-in user, current project, current location, device, and pending scan
 * and nomenclature lists. GET methods, and the image upload, start a new IO-dispatcher coroutine
 * and hand the URL (or built request) and the caller's two callbacks to a top-level load function.
 * Writes and deletes enqueue an OkHttp call, with a Moshi-serialized data class as body where one
 * is sent, and give both lambdas to a callback object. Globals are read with !! on the calling
 * thread, so each must be set before its method runs or NullPointerException is thrown before any
 * request exists. checkDefaultLocation instead blocks on execute, and deleteScans fans out one
 * DELETE per id joined through shared atomic counters.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import com.example.revision.Device
import com.example.revision.Nomenclature
import com.example.revision.ProjectWorkers
import com.example.revision.Scan
import com.example.revision.Worker
import com.example.revision.WorkerLocations
import com.example.revision.currentLocation
import com.example.revision.currentProject
import com.example.revision.device
import com.example.revision.loggedInUser
import com.example.revision.newScansRecheck
import com.example.revision.newnomenclatures
import com.example.revision.scans
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds no session state of its own; besides the base URL and one client, every value it sends
 * comes from the parameters or the imported globals.
 */
class Database {

    /**
     * Only checkDefaultLocation uses this shared client here; every enqueueing method builds its
     * own OkHttpClient instead, so settings added in createOkHttpClient reach only that call and
     * module code that reads this internal field.
     */
    internal val client = createOkHttpClient()
    /**
     * Prefix of every URL in this class; setting the api.url system property moves all endpoints
     * at once, otherwise the default string is used.
     */
    private val api = System.getProperty("api.url", "https://stocktake.example/api")

    /**
     * Plain builder with OkHttp defaults, so the shared client has no custom timeouts or
     * interceptors.
     */
    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .build()
    }

    /**
     * Needs no session globals, so it can run before anyone is logged in.
     */
    fun fetchUsers(//GET
        onSuccess: (List<Worker>) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = "$api/Workers/app"

        CoroutineScope(Dispatchers.IO).launch {
            // this@Database is written out because a bare this inside launch would be the
            // coroutine scope, not this instance; the scope itself is not bound to any lifecycle,
            // so the request outlives the caller.
            loadUsers(url,this@Database,onSuccess,onError)
        }
    }
    fun fetchDevices(//GET
        onSuccess: (List<Device>) -> Unit,
        onError: (String) -> Unit
    ) {
        val url = "$api/Devices"

        CoroutineScope(Dispatchers.IO).launch {
            loadDevices(url,this@Database,onSuccess,onError)
        }
    }
    fun fetchWorkerProjects(//GET
        onSuccess: (List<ProjectWorkers>) -> Unit,
        onError: (String) -> Unit
    ) {
        // loggedInUser!! is evaluated here on the caller's thread, so a missing login throws
        // before the coroutine is launched.
        val url = "$api/Workers/${loggedInUser!!.id}/projects"

        CoroutineScope(Dispatchers.IO).launch {
            loadWorkerProjects(url,this@Database,onSuccess,onError)
        }
    }

    fun fetchWorkerProjectLocations(//GET
        onSuccess: (List<WorkerLocations>) -> Unit,
        onError: (String) -> Unit
    ) {
        // Needs both a logged-in user and a chosen project; the user id comes before the project
        // id in the path.
        val url = "$api/Workers/${loggedInUser!!.id}/${currentProject!!.id}/locations"

        CoroutineScope(Dispatchers.IO).launch {
            loadWorkerProjectLocations(url,this@Database,onSuccess,onError)
        }
    }

    fun fetchWorkerRechecks(//GET
        onSuccess: (List<Scan>) -> Unit,
        onError: (String) -> Unit
    ) {
        // Uri.encode percent-escapes the full name so spaces or slashes stay inside one path
        // segment, e.g. "A B" becomes "A%20B".
        val url = "$api/Scans/project/recheck/${currentProject!!.id}/${Uri.encode(loggedInUser!!.fullname)}"

        CoroutineScope(Dispatchers.IO).launch {
            loadWorkerRechecks(url,this@Database,onSuccess,onError)
        }
    }

    fun fetchProjectNomenclature(//GET
        barcode: String,
        onSuccess: (List<Nomenclature>) -> Unit,
        onError: (String) -> Unit
    ) {
        // The barcode is escaped the same way, so a barcode containing a slash does not split the
        // path.
        val url = "$api/Nomenclatures/project/${currentProject!!.id}/${Uri.encode(barcode)}"

        CoroutineScope(Dispatchers.IO).launch {
            loadProjectNomenclature(url,this@Database,onSuccess,onError)
        }
    }

    fun fetchScanLeftover(//GET
        scanId: Int,
        onSuccess: (Double) -> Unit,
        onError: (String) -> Unit
    ) {
        // scanId is an Int, so it is interpolated without escaping.
        val url = "$api/Scans/leftover/$scanId"

        CoroutineScope(Dispatchers.IO).launch {
            loadScanLeftover(url,this@Database,onSuccess,onError)
        }
    }

    /**
     * Sends every entry of the global scans list as one JSON array to the allscans endpoint and
     * passes the list of sent scans to PostScansCallback along with both lambdas.
     */
    fun postScans(//ALLSCANS
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        val url = "$api/Scans/allscans"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        // Raw List adapter: each element is written with the adapter for its runtime class, here
        // PostScan through the Kotlin reflection factory, so PostScan's property names become the
        // JSON keys.
        val adapter = moshi.adapter(List::class.java)

        val scansData = mutableListOf<PostScan>()
        val scansToDelete = mutableListOf<Scan>()
        // scans!! throws if the global list was never set.
        for (scan in scans!!) {
            // Positional arguments follow PostScan's parameter order; sukurta gets
            // LocalDateTime.now() as ISO-8601 text without a zone, taken per scan, worker and
            // device fields come from the globals, and the fixed strings and false fill the rest.
            val postScan = PostScan(
                scan.barcode,
                scan.code,
                scan.description,
                scan.quantity,
                scan.measure,
                scan.location,
                scan.shelf,
                scan.scan_nr.toString(),
                LocalDateTime.now().toString(),
                "Nepriskirta",
                loggedInUser!!.fullname,
                device!!.id.toString(),
                device!!.name,
                "0001-01-01T23:59:59.524",
                currentProject!!.id,
                "",
                false
            )
            scansData.add(postScan)
            // Kept in step with scansData, so the callback receives exactly the scans that went
            // into this request body.
            scansToDelete.add(scan)
        }
        // An empty list calls onSuccess(true) synchronously and sends nothing, so callers can
        // treat nothing to upload as success.
        if (scansData.isEmpty()) {
            onSuccess.invoke(true)
            return
        }
        val json = adapter.toJson(scansData)

        // A fresh client per call, not the shared client field.
        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .post(body)
            .build()

        // enqueue returns at once; OkHttp runs the call on its dispatcher and reports to
        // PostScansCallback from a background thread.
        client.newCall(request).enqueue(PostScansCallback(onError,scansToDelete,onSuccess))
    }

    /**
     * Same payload shape and endpoint as postScans but built from newScansRecheck, with no
     * empty-list shortcut, so an empty list is still posted as [], and no list of sent scans is
     * passed on.
     */
    fun postRecheckScans(// ALLSCANS
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        val url = "$api/Scans/allscans"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(List::class.java)

        val scansData = mutableListOf<PostScan>()
        // newScansRecheck is read without !!, so its declared type is non-null.
        for (scan in newScansRecheck) {
            val postScan = PostScan(
                scan.barcode,
                scan.code,
                scan.description,
                scan.quantity,
                scan.measure,
                scan.location,
                scan.shelf,
                scan.scan_nr.toString(),
                LocalDateTime.now().toString(),
                "Nepriskirta",
                loggedInUser!!.fullname,
                device!!.id.toString(),
                device!!.name,
                "0001-01-01T23:59:59.524",
                currentProject!!.id,
                "",
                false
            )
            scansData.add(postScan)
        }
        val json = adapter.toJson(scansData)

        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .post(body)
            .build()

        client.newCall(request).enqueue(PostRecheckScansCallback(onError,onSuccess))
    }

    /**
     * Posts to the ensure-default endpoint for the current project and waits for the answer:
     * execute blocks the calling thread, so this must run off the Android main thread.
     */
    fun checkDefaultLocation(): Boolean{
        val url = "$api/Locations/ensure-default/${currentProject!!.id}"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(List::class.java)

        val scansData = null
        // The body is Moshi's serialization of a null value, since scansData is the literal null.
        val json = adapter.toJson(scansData)
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .post(body)
            .build()

        return try {
            // Returns false only when the call throws IOException, whose stack trace is printed.
            val response = client.newCall(request).execute()
            // Closing releases the connection; isSuccessful is read afterwards, which works
            // because it only checks the status code already received.
            response.close()
            if (response.isSuccessful) {
                true
            } else {
                true
            }
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun fetchNomenclatures(//GET
        onSuccess: (List<Nomenclature>) -> Unit,
        onError: (String) -> Unit
    ) {
        // Unlike the project nomenclature lookup, this takes no barcode and returns the project's
        // whole list to loadNomenclatures.
        val url = "$api/Nomenklaturos/${currentProject!!.id}"

        CoroutineScope(Dispatchers.IO).launch {
            loadNomenclatures(url,this@Database,onSuccess,onError)
        }
    }

    fun fetchNewNomenclatures(//GET
        onSuccess: (List<Nomenclature>) -> Unit,
        onError: (String) -> Unit
    ) {

        // Same path as fetchNomenclatures with one extra segment, handed to a separate loader.
        val url = "$api/Nomenklaturos/${currentProject!!.id}/atpazintos"

        CoroutineScope(Dispatchers.IO).launch {
            loadNewNomenclatures(url,this@Database,onSuccess,onError)
        }
    }

    /**
     * Posts every item of the global newnomenclatures list as one JSON array of PostNomenclature;
     * newnomenclatures!! throws if unset, and an empty list is posted as [].
     */
    fun postNomenclatures(//NOMENCLATURE
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        val url = "$api/Nomenklaturos/Create"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(List::class.java)

        val nomenclatureData = mutableListOf<PostNomenclature>()
        for (nomenclature in newnomenclatures!!) {
            // Barcode, code, name, group and measure come from the item; the two zeros, the
            // recordType text, the two empty strings and true are fixed for every item.
            val postNomenclature = PostNomenclature(
                nomenclature.barcode,
                nomenclature.code,
                nomenclature.name,
                nomenclature.group,
                nomenclature.measure,
                0,
                0,
                currentProject!!.id,
                "nomenclature",
                "",
                "",
                true
            )
            nomenclatureData.add(postNomenclature)
        }
        val json = adapter.toJson(nomenclatureData)

        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .post(body)
            .build()

        client.newCall(request).enqueue(PostNomenclaturesCallback(onError,onSuccess))
    }

    /**
     * Sends the shared currentLocation's state for the current project with PUT.
     */
    fun postLocation(//PUT
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        val url = "$api/Locations/UpdateProjectLocation"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(PostLocation::class.java)

        // Turns an end or start time holding the literal text "null" into the fixed timestamp
        // string; the change is written back to the global object and stays after the call.
        if (currentLocation!!.locationEnd == "null")
            currentLocation!!.locationEnd = "0001-01-01T23:59:59.524"
        if (currentLocation!!.locationStart == "null")
            currentLocation!!.locationStart = "0001-01-01T23:59:59.524"

        // locationStart!! and locationEnd!! still throw if a property is a real null, because only
        // the text form is replaced above.
        val locationsData = PostLocation(
                currentLocation!!.locationNr,
                currentProject!!.id,
                currentLocation!!.status,
                currentLocation!!.locationStart!!,
                currentLocation!!.locationEnd!!
        )
        val json = adapter.toJson(locationsData)

        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .put(body)
            .build()

        client.newCall(request).enqueue(PostLocationCallback(onError,onSuccess))
    }

    /**
     * Uses the same endpoint, body class and callback class as postLocation, but first forces a
     * new end time and status.
     */
    fun reopenLocation(//PUT
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        val url = "$api/Locations/UpdateProjectLocation"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(PostLocation::class.java)


        // Both fields are overwritten on the global object before sending, so local state changes
        // even if the PUT fails; locationStart is sent as it is and must be non-null.
        currentLocation!!.locationEnd = "0001-01-01T23:59:59.524"
        currentLocation!!.status = "Pradėta"

        val locationsData = PostLocation(
            currentLocation!!.locationNr,
            currentProject!!.id,
            currentLocation!!.status,
            currentLocation!!.locationStart!!,
            currentLocation!!.locationEnd!!
        )
        val json = adapter.toJson(locationsData)

        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .put(body)
            .build()

        client.newCall(request).enqueue(PostLocationCallback(onError,onSuccess))
    }

    fun postAssignLocation(//POST
        locationNumber: String,
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        // All data travels in the query string; only locationNumber is escaped, since the two ids
        // are ints.
        val url = "$api/Locations/AssignWorkerToLocation?projectId=${currentProject!!.id}&locationNumber=${Uri.encode(locationNumber)}&workerId=${loggedInUser!!.id}"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(String::class.java)

        val assignLocationData = ""
        // Moshi writes an empty string as two quote characters, so the body is "" as JSON text.
        val json = adapter.toJson(assignLocationData)

        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .post(body)
            .build()

        client.newCall(request).enqueue(PostAssignLocationCallback(onError,onSuccess))
    }

    fun fetchScans(//GET
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        // Requires currentLocation to be set; the path takes its locationId, not its locationNr.
        val url = "$api/Scans/${currentProject!!.id}/${currentLocation!!.locationId}"

        CoroutineScope(Dispatchers.IO).launch {
            loadScans(url,this@Database,onSuccess,onError)
        }
    }

    /**
     * Assigns a device to a worker on the current project with the date text the caller supplies,
     * passed through unchanged.
     */
    fun postAssignDevice(//POST
        deviceId: Int,
        workerId: Int,
        assignedDate: String,
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        val url = "$api/Workers/AssignDeviceToWorkerNew"

        // A deviceId of 0 returns before building anything and calls neither onSuccess nor
        // onError, so a caller waiting on a callback gets none.
        if (deviceId == 0) return

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(PostAssignDevice::class.java)

        val assignDeviceData = PostAssignDevice(
            workerId,
            currentProject!!.id,
            deviceId,
            assignedDate
        )
        val json = adapter.toJson(assignDeviceData)

        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .post(body)
            .build()

        client.newCall(request).enqueue(PostAssignDeviceCallback(onError, onSuccess))
    }

    fun deleteAssignedDevice(//DELETE
        deviceId: Int,
        workerId: Int,
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        // No body; both ids go into the path, worker first then device.
        val url = "$api/Workers/AssignDeviceToWorker/$workerId/$deviceId"

        val client = okhttp3.OkHttpClient()

        val request = okhttp3.Request.Builder()
            .url(url)
            .delete()
            .build()

        client.newCall(request).enqueue(DeleteAssignedDeviceCallback(onError,onSuccess))
    }

    fun deleteScan(//DELETE
        scanId: Int,
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        // Deletes one scan by id; deleteScans sends this same request once per id.
        val url = "$api/Scans/$scanId"

        val client = okhttp3.OkHttpClient()
        val request = okhttp3.Request.Builder()
            .url(url)
            .delete()
            .build()

        client.newCall(request).enqueue(DeleteScanCallback(onError,onSuccess))
    }

    fun fetchWorkerTime(onSuccess: (String) -> Unit, onError: (String) -> Unit) {//GET
        // Same URL that postWorkerTime writes to with PUT, so this reads back what that method
        // stores.
        val url = "$api/Workers/ProjectWorker/${loggedInUser!!.id}/${currentProject!!.id}"

        CoroutineScope(Dispatchers.IO).launch {
            loadWorkerTime(url,this@Database,onSuccess,onError)
        }
    }

    /**
     * Writes the logged-in user's start, end and pause times and the device name for the current
     * project.
     */
    fun postWorkerTime( //PUT
        onSuccess: (Boolean) -> Unit,
        onError: (Boolean) -> Unit
    ) {
        val url = "$api/Workers/ProjectWorker/${loggedInUser!!.id}/${currentProject!!.id}"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(PostWorkerTime::class.java)

        // Text "null" becomes a real null on the global user object; Moshi skips null properties
        // by default, so an endTime of "null" leaves endOfWork out of the JSON entirely.
        if (loggedInUser!!.startTime == "null")
            loggedInUser!!.startTime = null
        if (loggedInUser!!.endTime == "null")
            loggedInUser!!.endTime = null
        if (loggedInUser!!.pauseTime == "null")
            loggedInUser!!.pauseTime = null

        // device!! must be set as well, since its name is part of the body.
        val workerData = PostWorkerTime(
            loggedInUser!!.startTime,
            loggedInUser!!.endTime,
            loggedInUser!!.pauseTime,
            device!!.name
            )
        val json = adapter.toJson(workerData)

        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .put(body)
            .build()

        client.newCall(request).enqueue(PostWorkerTimeCallback(onError,onSuccess))
    }

    fun fetchFreeLocations(onSuccess: (List<String>) -> Unit, onError: (Boolean) -> Unit) {//GET
        // The error callback here is Boolean while success receives a list of strings; both go to
        // loadFreeLocations unchanged.
        val url = "$api/Locations/GetFreeLocations/${currentProject!!.id}"

        CoroutineScope(Dispatchers.IO).launch {
            loadFreeLocations(url,this@Database,onSuccess,onError)
        }
    }

    fun checkLocationAssignment(locationId: Int, onSuccess: (Boolean) -> Unit, onError: (Boolean) -> Unit) {//GET
        // Path holds user id, project id and the given locationId in that order.
        val url = "$api/Workers/${loggedInUser!!.id}/${currentProject!!.id}/$locationId/checkAssignment"

        CoroutineScope(Dispatchers.IO).launch {
            loadLocationAssignment(url,this@Database,onSuccess,onError)
        }
    }

    /**
     * Posts a barcode with the logged-in user's id and the current project's id as one
     * RecheckRequest object.
     */
    fun postRecheckScanIds(barcode: String, onSuccess: (Boolean) -> Unit, onError: (Boolean) -> Unit) { //POST
        val url = "$api/ReportSummary/scans/recheck/scanner"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(RecheckRequest::class.java)

        val recheckData = RecheckRequest(barcode,loggedInUser!!.id,currentProject!!.id)
        val json = adapter.toJson(recheckData)

        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .post(body)
            .build()

        client.newCall(request).enqueue(PostRecheckScanIdsCallback(onError,onSuccess))
    }

    /**
     * Updates the given scans for the current project with PUT; the list comes from the caller,
     * not from a global.
     */
    fun postRecheck(scans: List<Scan>,onSuccess: (Boolean) -> Unit, onError: (Boolean) -> Unit) { //PUT
        val url = "$api/Scans/project/update/${currentProject!!.id}"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter = moshi.adapter(List::class.java)

        val scansData = mutableListOf<RecheckScan>()
        for (scan in scans) {
            // Only scans whose recheck flag is true are sent; if none are, the PUT still goes out
            // with an empty array.
            if (scan.recheck){
                // Unlike PostScan, RecheckScan carries the scan's id and sets tikrintojas to the
                // logged-in user's full name, while recheck is sent as false.
                val recheckScan = RecheckScan(
                    scan.id,
                    scan.barcode,
                    scan.code,
                    scan.description,
                    scan.quantity,
                    scan.measure,
                    scan.location,
                    scan.shelf,
                    scan.scan_nr.toString(),
                    LocalDateTime.now().toString(),
                    "Nepriskirta",
                    loggedInUser!!.fullname,
                    device!!.id.toString(),
                    device!!.name,
                    "0001-01-01T23:59:59.524",
                    currentProject!!.id,
                    loggedInUser!!.fullname,
                    false
                )
                scansData.add(recheckScan)
            }
        }

        val json = adapter.toJson(scansData)

        val client = okhttp3.OkHttpClient()
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = json.toRequestBody(mediaType)

        val request = okhttp3.Request.Builder()
            .url(url)
            .put(body)
            .build()

        client.newCall(request).enqueue(PostRecheckCallback(onError,onSuccess))
    }

    /**
     * Deletes many scans with one request each and reports once through DeleteScansFinishOne.
     */
    fun deleteScans(scanIds: List<Int>, onSuccess: (Boolean) -> Unit, onError: (Boolean) -> Unit) { // DELETE
        // An empty id list succeeds synchronously without creating a client.
        if (scanIds.isEmpty()) {
            onSuccess(true)
            return
        }

        val client = okhttp3.OkHttpClient()
        // remaining starts at the id count, e.g. 3 for [4, 7, 9], and firstError starts false;
        // atomics are used because OkHttp invokes the callbacks sharing them on several threads at
        // once.
        val remaining = AtomicInteger(scanIds.size)
        val firstError = AtomicBoolean(false)

        // One finisher is built up front and shared by every callback, so all of them update the
        // same counters.
        val maybeFinish = DeleteScansFinishOne(remaining, firstError, onError, onSuccess)

        for (scanId in scanIds) {
            val url = "$api/Scans/$scanId"
            val request = okhttp3.Request.Builder()
                .url(url)
                .delete()
                .build()

            // All DELETEs go through one client and run concurrently, so no order of completion
            // can be assumed.
            client.newCall(request).enqueue(DeleteScansCallback(firstError,maybeFinish))
        }
    }

    fun isInternetAvailable(context: Context): Boolean {// Check device for Internet
        // Returns false when there is no active network or its capabilities cannot be read; true
        // only means the network reports the INTERNET capability, not that the server answers.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun countObjectsFromImage(imageFile: File, onSuccess: (Int) -> Unit, onError: (String) -> Unit) { // POST

        val url = "$api/Scans/count-objects"

        // Own client with 60-second connect, read and write timeouts, since an image upload and
        // server-side counting can outlast the default timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()


        // One form part named Photo carrying the file as image/jpeg; asRequestBody reads the file
        // only when the request is written, so the file must still exist then.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "Photo",
                imageFile.name,
                imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            )
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        CoroutineScope(Dispatchers.IO).launch {
            // countObjects gets the client and request built here instead of a URL and this
            // instance.
            countObjects(client,request,onSuccess,onError)
        }
    }

    fun fetchScanFindings(scanId: Int, onSuccess: (List<Scan>) -> Unit, onError: (Boolean) -> Unit) {//GET
        // scanId goes into the path unescaped; the loader receives Scan-list success and Boolean
        // error callbacks.
        val url = "$api/Scans/scanFindings/$scanId"

        CoroutineScope(Dispatchers.IO).launch {
            loadScanFindings(url,this@Database,onSuccess,onError)
        }
    }

    /**
     * Copies a JSON array into a list of Int in order; an empty array yields an empty list, values
     * org.json can coerce, such as the string "2", become ints, and any other element makes getInt
     * throw JSONException.
     */
    internal fun parseJsonArray(jsonArray: JSONArray): List<Int> {
        val result = mutableListOf<Int>()

        for (i in 0 until jsonArray.length()) {
            val value = jsonArray.getInt(i)
            result.add(value)
        }
        return result
    }

    // Request body data classes:
    data class PostScan(
        val barkodas: String,
        val prekes_kodas: String,
        val aprasymas: String,
        val kiekis: Double,
        val matas: String,
        val lokacija: String,
        val lentyna: String,
        val skenavimo_eil_nr: String,
        val sukurta: String,
        val db_Id: String,
        val skaiciuotojas: String,
        val kaupiklis: String,
        val pavadinimas: String,
        val galiojimo_data: String,
        val fk_project_id: Int,
        val tikrintojas: String?,
        val recheck: Boolean
    )

    /**
     * Like every request class here, its property names are written as-is by the Kotlin reflection
     * adapter, so renaming a property changes the JSON key the server receives.
     */
    data class PostNomenclature(
        val barkodas: String,
        val kodas: String,
        val pavadinimas: String,
        val grupe: String,
        val matas: String,
        val kaina: Int,
        val buhalterinis:Int,
        val fk_projectId: Int,
        val recordType: String,
        val laukas1: String,
        val laukas2: String,
        val arAtpazintas: Boolean
    )

    /**
     * Built from currentLocation: locationNumber takes locationNr and both times must be non-null
     * strings.
     */
    data class PostLocation(
        val locationNumber: String,
        val projectId: Int,
        val status: String,
        val startTime: String,
        val endTime: String
    )

    /**
     * Serialized for postAssignDevice in constructor order: worker, project, device, date.
     */
    data class PostAssignDevice(
        val workerId: Int,
        val projectId: Int,
        val deviceId: Int,
        val dateAssigned: String
    )

    /**
     * Nullable times let postWorkerTime leave unset values out of the JSON instead of sending
     * text.
     */
    data class PostWorkerTime(
        val startOfWork: String?,
        val endOfWork: String?,
        val pauseTime: String?,
        val deviceName: String
    )

    /**
     * Body of postRecheckScanIds; ids are ints, the barcode is sent as given.
     */
    data class RecheckRequest(
        val barcode: String,
        val workerId: Int,
        val projectId: Int
    )

    /**
     * PostScan's fields plus a leading id, so the server can match each entry to an existing scan.
     */
    data class RecheckScan(
        val id: Int,
        val barkodas: String,
        val prekes_kodas: String,
        val aprasymas: String,
        val kiekis: Double,
        val matas: String,
        val lokacija: String,
        val lentyna: String,
        val skenavimo_eil_nr: String,
        val sukurta: String,
        val db_Id: String,
        val skaiciuotojas: String,
        val kaupiklis: String,
        val pavadinimas: String,
        val galiojimo_data: String,
        val fk_project_id: Int,
        val tikrintojas: String?,
        val recheck: Boolean
    )

}
