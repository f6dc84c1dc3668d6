/*
 * Holds a worker's assignment to a location, with mutable start, end and status.
 */
package com.example.revision

data class WorkerLocations(
    val locationId: Int,
    val locationNr: String,
    val workerId: Int,
    var locationStart: String? = null,
    var locationEnd: String? = null,
    var status: String
)
