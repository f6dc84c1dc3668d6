/*
 * Holds app-wide mutable state as top-level properties that any code in the package can read and
 * reassign. Nothing here guards access except sendScansMutex, which callers must lock themselves.
 */
package com.example.revision

import kotlinx.coroutines.sync.Mutex

// Global data
var nomenclatures: MutableList<Nomenclature>? = mutableListOf()
var newnomenclatures: MutableList<Nomenclature>? = mutableListOf()
var nomenclatureSearch = ""

var scans: MutableList<Scan>? = mutableListOf()
var scansRecheck: MutableList<Scan>? = mutableListOf()
var scansInServer: MutableList<Scan>? = mutableListOf()

var newScansRecheck = mutableListOf<Scan>()
var deletionScansIds = mutableListOf<Int>()

var workers = mutableListOf<Worker>()


// Global singletons
var loggedInUser: Worker? = null
var device: Device? = null
var currentProject: Project? = null
var workerProjects: MutableList<ProjectWorkers>? = mutableListOf()

// Preferences
var deleteLastNumber = false
var deleteZeros = false

// Scanner
var selectedNomenclature: Nomenclature? = null
/**
 * Starts at 0 until something assigns a quantity.
 */
var fixedQuantity: Int = 0

// Location keeping
var isSwitched = false
var currentLocation: WorkerLocations? = null
var workerLocations: MutableList<WorkerLocations>? = mutableListOf()
/**
 * Kept as a String that starts as "0", not as a number.
 */
var currentShelf: String = "0"
var currentRecheckLocation: Scan? = null

// Time
var elapsedTime: Long = 0L

// Cache manager
var scanCacheManager: ScanCacheManager? = null
var userCacheManager: UsersCacheManager? = null

/**
 * A val, so every caller shares one kotlinx Mutex for the whole process; it is not reentrant, so
 * locking it again inside its own lock suspends forever.
 */
val sendScansMutex = Mutex()
