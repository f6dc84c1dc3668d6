// Stand-in for the stock-taking server (https://stocktake.example/api), for runs and tests on this machine.
// It keeps its data in memory, starting each time from stubs/seed.json (that file has no comments; see its
// "_comment" key), and serves the routes the app calls from unnamed/Database.kt, with the JSON keys its readers expect.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.*

const val NOT_SET = "0001-01-01T23:59:59.524"

class Worker(val id: Int, val firstName: String, val lastName: String, val company: String) {
    val fullName get() = "$firstName $lastName"
}
data class Device(val id: Int, val name: String)
data class DeviceAssignment(val workerId: Int, val projectId: Int, val deviceId: Int, val dateAssigned: String)
data class Project(val id: Int, val name: String, val projectDate: String, val status: String)
data class ProjectWorker(val workerId: Int, val projectId: Int, var startOfWork: String?, var endOfWork: String?,
                         var pauseTime: String?, var deviceName: String?)
data class Location(val locationId: Int, val projectId: Int, val locationNumber: String, var status: String,
                    var startTime: String?, var endTime: String?, var workerId: Int?)
data class Scan(val id: Int, val fkProjectId: Int, val barkodas: String, val prekesKodas: String, val aprasymas: String,
                var kiekis: Double, val matas: String, val lokacija: String, val lentyna: String, val skenavimoEilNr: Int,
                val sukurta: String, val dbId: String, val skaiciuotojas: String, val kaupiklis: String,
                val pavadinimas: String, val galiojimoData: String, var tikrintojas: String, var recheck: Boolean)
data class Nomenclature(val fkProjectId: Int, val barkodas: String, val kodas: String, val pavadinimas: String,
                        val grupe: String, val matas: String, val arAtpazintas: Boolean, val kaina: Double,
                        val buhalterinis: Double, val recordType: String, val laukas1: String, val laukas2: String)

class HttpError(val code: Int, message: String) : Exception(message)
private fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)

// ---- reading JSON (the app's values may come as numbers or as text) ----
private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun JsonObject.str(key: String, default: String = "") = text(key) ?: default
private fun JsonObject.int(key: String) = text(key)?.toIntOrNull() ?: fail(400, "'$key' must be an integer")
private fun JsonObject.dbl(key: String) = text(key)?.toDoubleOrNull() ?: fail(400, "'$key' must be a number")
private fun JsonObject.bool(key: String) = text(key)?.toBooleanStrictOrNull() ?: false
private fun JsonElement.objects() = (this as? JsonArray ?: fail(400, "a JSON array is expected")).map { it.jsonObject }

/** A time as the app sends it -> ISO local date-time to the second, or null for "not set" (null, "null", the sentinel). */
fun time(value: String?): String? {
    if (value == null || value == "null" || value == NOT_SET || value.isBlank()) return null
    val t = runCatching { LocalDateTime.parse(value) }.getOrElse { fail(400, "bad date-time '$value'") }
    return t.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
}

fun scanOf(o: JsonObject, id: Int) = Scan(
    id, o.int("fk_project_id"), o.str("barkodas"), o.text("prekes_kodas") ?: o.str("prekes_Kodas"), o.str("aprasymas"),
    o.dbl("kiekis"), o.str("matas"), o.text("lokacija") ?: fail(400, "'lokacija' missing"), o.str("lentyna"),
    (o.text("skenavimo_eil_nr") ?: o.text("skenavimo_Eil_Nr"))?.toIntOrNull() ?: 0, o.str("sukurta"),
    o.str("db_Id", "Nepriskirta"), o.str("skaiciuotojas"), o.str("kaupiklis"), o.str("pavadinimas"),
    o.str("galiojimo_data", NOT_SET), o.str("tikrintojas"), o.bool("recheck"))

fun nomenclatureOf(o: JsonObject) = Nomenclature(
    o.int("fk_projectId"), o.text("barkodas") ?: fail(400, "'barkodas' missing"), o.str("kodas"), o.str("pavadinimas"),
    o.str("grupe"), o.str("matas"), o.bool("arAtpazintas"), o.text("kaina")?.toDoubleOrNull() ?: 0.0,
    o.text("buhalterinis")?.toDoubleOrNull() ?: 0.0, o.str("recordType", "nomenclature"), o.str("laukas1"), o.str("laukas2"))

// ---- writing JSON ----
fun Scan.json() = buildJsonObject {
    put("id", id); put("barkodas", barkodas); put("prekes_kodas", prekesKodas); put("prekes_Kodas", prekesKodas)
    put("aprasymas", aprasymas); put("kiekis", kiekis); put("matas", matas); put("lokacija", lokacija)
    put("lentyna", lentyna); put("skenavimo_eil_nr", skenavimoEilNr); put("skenavimo_Eil_Nr", skenavimoEilNr)
    put("sukurta", sukurta); put("db_Id", dbId); put("skaiciuotojas", skaiciuotojas); put("kaupiklis", kaupiklis)
    put("pavadinimas", pavadinimas); put("galiojimo_data", galiojimoData); put("fk_project_id", fkProjectId)
    put("tikrintojas", tikrintojas); put("recheck", recheck)
}

fun Nomenclature.json() = buildJsonObject {
    put("barkodas", barkodas); put("kodas", kodas); put("pavadinimas", pavadinimas); put("grupe", grupe)
    put("matas", matas); put("arAtpazintas", arAtpazintas); put("kaina", kaina); put("buhalterinis", buhalterinis)
    put("fk_projectId", fkProjectId); put("recordType", recordType); put("laukas1", laukas1); put("laukas2", laukas2)
}

fun Location.json() = buildJsonObject {
    // A finished location always carries both times (the app parses them); the sentinel stands for "not known".
    val finished = status == "Baigta"
    put("locationId", locationId); put("projectId", projectId); put("locationNumber", locationNumber)
    put("status", status); put("workerId", workerId)
    put("startTime", startTime ?: if (finished) NOT_SET else null)
    put("endTime", endTime ?: if (finished) NOT_SET else null)
}

fun ProjectWorker.json() = buildJsonObject {
    put("workerId", workerId); put("projectId", projectId); put("startOfWork", startOfWork)
    put("endOfWork", endOfWork); put("pauseTime", pauseTime); put("deviceName", deviceName)
}

/** All the server's data. Lists are plain and public so that tests can read (and set up) the state. */
class Store(private val seed: JsonObject) {
    private fun list(key: String) = seed[key]?.jsonArray?.map { it.jsonObject } ?: emptyList()
    val workers = list("workers").map { Worker(it.int("id"), it.str("firstName"), it.str("lastName"), it.str("company")) }.toMutableList()
    val devices = list("devices").map { Device(it.int("deviceID"), it.str("name")) }.toMutableList()
    val deviceAssignments = list("deviceAssignments").map {
        DeviceAssignment(it.int("workerId"), it.int("projectId"), it.int("deviceId"), it.str("dateAssigned"))
    }.toMutableList()
    val projects = list("projects").map { Project(it.int("id"), it.str("name"), it.str("projectDate"), it.str("status")) }.toMutableList()
    val projectWorkers = list("projectWorkers").map {
        ProjectWorker(it.int("workerId"), it.int("projectId"), time(it.text("startOfWork")), time(it.text("endOfWork")),
            it.text("pauseTime"), it.text("deviceName"))
    }.toMutableList()
    val locations = list("locations").map {
        Location(it.int("locationId"), it.int("projectId"), it.str("locationNumber"), it.str("status", "Nepriskirta"),
            time(it.text("startTime")), time(it.text("endTime")), it.text("workerId")?.toInt())
    }.toMutableList()
    val nomenclatures = list("nomenclatures").map { nomenclatureOf(it) }.toMutableList()
    val scans = list("scans").map { scanOf(it, it.int("id")) }.toMutableList()

    fun worker(id: Int) = workers.find { it.id == id } ?: fail(404, "no worker $id")
    fun project(id: Int) = projects.find { it.id == id } ?: fail(404, "no project $id")
    fun link(workerId: Int, projectId: Int) =
        projectWorkers.find { it.workerId == workerId && it.projectId == projectId } ?: fail(404, "worker $workerId is not in project $projectId")
    fun location(projectId: Int, number: String) =
        locations.find { it.projectId == projectId && it.locationNumber == number } ?: fail(404, "no location $number in project $projectId")
    fun scan(id: Int) = scans.find { it.id == id } ?: fail(404, "no scan $id")
    fun nextScanId() = (scans.maxOfOrNull { it.id } ?: 0) + 1
    fun nextLocationId() = (locations.maxOfOrNull { it.locationId } ?: 0) + 1
}

/** One request: method, decoded path segments after /api, decoded query, body. */
class Req(val method: String, val path: List<String>, val query: Map<String, String>, val body: ByteArray, val contentType: String) {
    var args = listOf<String>()
    /** Matches a route: literal segments case-insensitively, "#" = an integer, "*" = any one segment. */
    fun on(m: String, route: String): Boolean {
        val parts = route.split('/')
        if (m != method || parts.size != path.size) return false
        val found = mutableListOf<String>()
        for ((p, s) in parts.zip(path)) when (p) {
            "#" -> if (s.toIntOrNull() == null) return false else found += s
            "*" -> found += s
            else -> if (!p.equals(s, ignoreCase = true)) return false
        }
        args = found
        return true
    }
    fun i(n: Int) = args[n].toInt()
    fun json() = runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8).ifBlank { "null" }) }
        .getOrElse { fail(400, "body is not JSON") }
    fun q(key: String) = query[key] ?: fail(400, "query '$key' missing")
}

class Reply(val code: Int, val json: JsonElement)
private fun ok(json: JsonElement = JsonObject(emptyMap())) = Reply(200, json)
private fun arr(items: List<JsonElement>) = Reply(200, JsonArray(items))

fun route(store: Store, r: Req): Reply = with(store) {
    when {
        r.on("GET", "Workers/app") -> arr(workers.map { w ->
            buildJsonObject {
                put("id", w.id); put("firstName", w.firstName); put("lastName", w.lastName); put("company", w.company)
                put("projectIds", JsonArray(projectWorkers.filter { it.workerId == w.id }.map { JsonPrimitive(it.projectId) }))
                put("locationIds", JsonArray(locations.filter { it.workerId == w.id }.map { JsonPrimitive(it.locationId) }))
                put("fullName", w.fullName)
            }
        })
        r.on("GET", "Devices") -> arr(devices.map { buildJsonObject { put("deviceID", it.id); put("name", it.name) } })
        r.on("GET", "Workers/#/projects") -> {
            worker(r.i(0))
            arr(projectWorkers.filter { it.workerId == r.i(0) }.map { project(it.projectId) }.map {
                buildJsonObject { put("id", it.id); put("name", it.name); put("projectDate", it.projectDate); put("status", it.status) }
            })
        }
        r.on("GET", "Workers/#/#/locations") -> arr(locations.filter {
            it.workerId == r.i(0) && it.projectId == r.i(1) && it.locationNumber != "00000"
        }.map { it.json() })
        r.on("GET", "Locations/GetFreeLocations/#") -> arr(locations.filter {
            it.projectId == r.i(0) && it.workerId == null && it.locationNumber != "00000"
        }.map { JsonPrimitive(it.locationNumber) })
        r.on("POST", "Locations/AssignWorkerToLocation") -> {
            val workerId = r.q("workerId").toIntOrNull() ?: fail(400, "workerId must be an integer")
            worker(workerId)
            val loc = location(r.q("projectId").toIntOrNull() ?: fail(400, "projectId must be an integer"), r.q("locationNumber"))
            // A location taken from someone else (or free) starts anew as assigned; one already held keeps its status.
            if (loc.workerId != workerId) { loc.workerId = workerId; loc.status = "Priskirta" }
            ok(loc.json())
        }
        r.on("GET", "Workers/#/#/#/checkAssignment") -> {
            val assigned = locations.any { it.locationId == r.i(2) && it.projectId == r.i(1) && it.workerId == r.i(0) }
            Reply(if (assigned) 200 else 404, JsonPrimitive(assigned))
        }
        r.on("PUT", "Locations/UpdateProjectLocation") -> {
            val o = r.json().jsonObject
            val loc = location(o.int("projectId"), o.text("locationNumber") ?: fail(400, "'locationNumber' missing"))
            loc.status = o.text("status") ?: fail(400, "'status' missing")
            // A start once recorded stays (a reopened location keeps it); the end is cleared by "not set" (reopen).
            loc.startTime = time(o.text("startTime")) ?: loc.startTime
            loc.endTime = time(o.text("endTime"))
            ok(loc.json())
        }
        r.on("POST", "Locations/ensure-default/#") -> {
            project(r.i(0))
            val loc = locations.find { it.projectId == r.i(0) && it.locationNumber == "00000" }
                ?: Location(nextLocationId(), r.i(0), "00000", "Nepriskirta", null, null, null).also { locations += it }
            ok(loc.json())
        }
        r.on("GET", "Scans/#/#") -> {
            val loc = locations.find { it.locationId == r.i(1) && it.projectId == r.i(0) } ?: fail(404, "no location ${r.i(1)}")
            arr(scans.filter { it.fkProjectId == r.i(0) && it.lokacija == loc.locationNumber }.map { it.json() })
        }
        r.on("DELETE", "Scans/#") -> ok(buildJsonObject { put("deleted", scans.removeAll { it.id == r.i(0) }) })
        r.on("POST", "Scans/allscans") -> {
            // All or nothing: every element is read before any is stored.
            val read = r.json().objects().map { scanOf(it, 0) }
            val first = nextScanId()
            val added = read.mapIndexed { n, s -> s.copy(id = first + n) }
            scans += added
            arr(added.map { it.json() })
        }
        r.on("PUT", "Scans/project/update/#") -> {
            val edits = r.json().objects().map { o ->
                val s = scan(o.int("id")).also { if (it.fkProjectId != r.i(0)) fail(404, "scan ${it.id} is not in project ${r.i(0)}") }
                Triple(s, o.dbl("kiekis"), o.str("tikrintojas"))
            }
            // The counter, times and device of the scan stay as they were; the recheck is done.
            edits.forEach { (s, qty, checker) -> s.kiekis = qty; s.tikrintojas = checker; s.recheck = false }
            arr(edits.map { it.first.json() })
        }
        r.on("GET", "Scans/project/recheck/#/*") -> arr(scans.filter {
            it.fkProjectId == r.i(0) && it.recheck && it.tikrintojas == r.args[1]
        }.map { it.json() })
        r.on("POST", "ReportSummary/scans/recheck/scanner") -> {
            val o = r.json().jsonObject
            val checker = worker(o.int("workerId")).fullName
            val barcode = o.text("barcode") ?: fail(400, "'barcode' missing")
            val found = scans.filter { it.fkProjectId == o.int("projectId") && it.barkodas == barcode }
            if (found.isEmpty()) fail(404, "no scans of $barcode in project ${o.int("projectId")}")
            found.forEach { it.tikrintojas = checker; it.recheck = true }
            arr(found.map { it.json() })
        }
        r.on("GET", "Scans/leftover/#") -> {
            val s = scan(r.i(0))
            val mine = nomenclatures.filter { it.fkProjectId == s.fkProjectId }
            val nom = mine.find { s.prekesKodas.isNotEmpty() && it.kodas == s.prekesKodas } ?: mine.find { it.barkodas == s.barkodas }
            ok(buildJsonObject { if (nom != null) put("buhalterinis", nom.buhalterinis) })
        }
        r.on("GET", "Scans/scanFindings/#") -> {
            val s = scan(r.i(0))
            arr(scans.filter {
                it.fkProjectId == s.fkProjectId && if (s.prekesKodas.isNotEmpty()) it.prekesKodas == s.prekesKodas else it.barkodas == s.barkodas
            }.map { it.json() })
        }
        r.on("GET", "Nomenclatures/project/#/*") -> {
            val found = nomenclatures.filter { it.fkProjectId == r.i(0) && it.barkodas == r.args[1] }
            if (found.isEmpty()) fail(404, "no nomenclature ${r.args[1]} in project ${r.i(0)}")
            arr(found.map { it.json() })
        }
        r.on("GET", "Nomenklaturos/#") -> arr(nomenclatures.filter { it.fkProjectId == r.i(0) }.map { it.json() })
        r.on("GET", "Nomenklaturos/#/atpazintos") ->
            arr(nomenclatures.filter { it.fkProjectId == r.i(0) && it.arAtpazintas }.map { it.json() })
        r.on("POST", "Nomenklaturos/Create") -> {
            val read = r.json().objects().map { nomenclatureOf(it).copy(arAtpazintas = true) }
            read.forEach { n ->
                project(n.fkProjectId)
                nomenclatures.removeAll { it.fkProjectId == n.fkProjectId && it.barkodas == n.barkodas }
                nomenclatures += n
            }
            arr(read.map { it.json() })
        }
        r.on("POST", "Workers/AssignDeviceToWorkerNew") -> {
            val o = r.json().jsonObject
            val a = DeviceAssignment(o.int("workerId"), o.int("projectId"), o.int("deviceId"), o.str("dateAssigned"))
            worker(a.workerId); project(a.projectId)
            devices.find { it.id == a.deviceId } ?: fail(404, "no device ${a.deviceId}")
            // One device serves one worker, and a worker uses one device per project.
            deviceAssignments.removeAll { it.deviceId == a.deviceId || (it.workerId == a.workerId && it.projectId == a.projectId) }
            deviceAssignments += a
            ok(buildJsonObject { put("workerId", a.workerId); put("projectId", a.projectId); put("deviceId", a.deviceId); put("dateAssigned", a.dateAssigned) })
        }
        r.on("DELETE", "Workers/AssignDeviceToWorker/#/#") ->
            ok(buildJsonObject { put("deleted", deviceAssignments.removeAll { it.workerId == r.i(0) && it.deviceId == r.i(1) }) })
        r.on("GET", "Workers/ProjectWorker/#/#") -> ok(link(r.i(0), r.i(1)).json())
        r.on("PUT", "Workers/ProjectWorker/#/#") -> {
            val pw = link(r.i(0), r.i(1))
            val o = r.json().jsonObject
            // Only the fields sent are changed.
            val pause = o.text("pauseTime")?.takeIf { it != "null" }
            if (pause != null && !Regex("""\d+:\d{2}:\d{2}""").matches(pause)) fail(400, "pauseTime must be H:mm:ss")
            time(o.text("startOfWork"))?.let { pw.startOfWork = it }
            time(o.text("endOfWork"))?.let { pw.endOfWork = it }
            pause?.let { pw.pauseTime = it }
            o.text("deviceName")?.takeIf { it != "null" }?.let { pw.deviceName = it }
            ok(pw.json())
        }
        r.on("POST", "Scans/count-objects") -> {
            val photo = multipartPart(r.body, r.contentType, "Photo") ?: fail(400, "multipart part 'Photo' missing")
            val image = ImageIO.read(ByteArrayInputStream(photo)) ?: fail(400, "'Photo' is not a readable image")
            ok(buildJsonObject { put("count", countDarkObjects(image)) })
        }
        else -> fail(404, "no route ${r.method} /api/${r.path.joinToString("/")}")
    }
}

/** The body of the multipart/form-data part with this name, or null. */
fun multipartPart(body: ByteArray, contentType: String, name: String): ByteArray? {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return null
    val text = String(body, Charsets.ISO_8859_1) // one char per byte, so the part's bytes come back unchanged
    val nameRegex = Regex("""(^|[;\s])name="?${Regex.escape(name)}"?(;|\s|$)""", RegexOption.IGNORE_CASE)
    for (part in text.split("--$boundary")) {
        val headerEnd = part.indexOf("\r\n\r\n")
        if (headerEnd < 0 || !nameRegex.containsMatchIn(part.substring(0, headerEnd))) continue
        return part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
    return null
}

/**
 * Counts dark objects on a light background: grey levels, a threshold by Otsu's method, then 8-connected regions
 * of dark pixels, leaving out specks smaller than 1/20000 of the picture (at least 8 pixels).
 */
fun countDarkObjects(image: BufferedImage): Int {
    val w = image.width
    val h = image.height
    val rgb = image.getRGB(0, 0, w, h, null, 0, w)
    val grey = IntArray(rgb.size) { val c = rgb[it]; ((c shr 16 and 255) * 299 + (c shr 8 and 255) * 587 + (c and 255) * 114) / 1000 }
    val hist = IntArray(256).also { hst -> grey.forEach { hst[it]++ } }
    if (hist.indexOfLast { it > 0 } - hist.indexOfFirst { it > 0 } < 48) return 0 // an even picture holds nothing
    val total = grey.size.toLong()
    val sumAll = (0..255).sumOf { it.toLong() * hist[it] }
    var below = 0L
    var sumBelow = 0L
    var best = -1.0
    var threshold = 127
    for (t in 0..255) {
        below += hist[t]
        sumBelow += t.toLong() * hist[t]
        val above = total - below
        if (below == 0L) continue
        if (above == 0L) break
        val diff = sumBelow.toDouble() / below - (sumAll - sumBelow).toDouble() / above
        val between = below.toDouble() * above * diff * diff
        if (between > best) { best = between; threshold = t }
    }
    val dark = BooleanArray(grey.size) { grey[it] <= threshold }
    val minArea = maxOf(8, w * h / 20000)
    val stack = IntArray(grey.size)
    var count = 0
    for (start in dark.indices) {
        if (!dark[start]) continue
        dark[start] = false
        var top = 0
        stack[top++] = start
        var area = 0
        while (top > 0) {
            val p = stack[--top]
            area++
            val x = p % w
            val y = p / w
            for (ny in maxOf(0, y - 1)..minOf(h - 1, y + 1)) for (nx in maxOf(0, x - 1)..minOf(w - 1, x + 1)) {
                val q = ny * w + nx
                if (dark[q]) { dark[q] = false; stack[top++] = q }
            }
        }
        if (area >= minArea) count++
    }
    return count
}

/** stubs/seed.json: the system property stubs.seed, else looked for upwards from the working folder and from these classes. */
fun seedFile(): File {
    System.getProperty("stubs.seed")?.let { return File(it) }
    val starts = listOfNotNull(File("").absoluteFile,
        runCatching { File(StubServer::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull())
    for (start in starts) generateSequence(start) { it.parentFile }.map { File(it, "stubs/seed.json") }.firstOrNull { it.isFile }?.let { return it }
    error("stubs/seed.json not found")
}

/** A running server on 127.0.0.1 with fresh data from the seed. port 0 = any free port. */
class StubServer(port: Int = 0) : AutoCloseable {
    val store = Store(Json.parseToJsonElement(seedFile().readText()).jsonObject)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${http.address.port}/api"

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestURI.rawPath
            if (!raw.startsWith("/api/", ignoreCase = true)) fail(404, "no route $raw")
            // Each segment is decoded on its own, so an encoded "/" (%2F) stays inside its segment.
            val path = raw.substring(5).split('/').filter { it.isNotEmpty() }.map { decode(it) }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val req = Req(ex.requestMethod.uppercase(), path, query, ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Content-Type").orEmpty())
            synchronized(store) { route(store, req) }
        } catch (e: HttpError) {
            Reply(e.code, buildJsonObject { put("error", e.message) })
        } catch (e: Exception) {
            Reply(400, buildJsonObject { put("error", e.toString()) })
        }
        val bytes = reply.json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    fun stop() = http.stop(0)
    override fun close() = stop()
}

/** For tests: starts the server on a free loopback port; read baseUrl and store, and call stop() at the end. */
fun startStubServer(port: Int = 0) = StubServer(port)

fun main(args: Array<String>) {
    val server = startStubServer(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stand-in server: ${server.baseUrl}")
    Thread.currentThread().join()
}
