package com.example.revision

/**
 * The time fields are var so they can be set after creation; they default to null.
 */
data class Worker(
    val id: Int,
    val firstname: String,
    val lastname: String,
    val fullname: String,
    val company: String,
    var startTime: String? = null,
    var endTime: String? = null,
    var pauseTime: String? = null,
    val projectIds: List<Int>,    // List of assigned project IDs
    val locationIds: List<Int>    // List of assigned location IDs
)
