/*
 * A serializable record of one scanned item; only quantity and recheck can change after creation.
 */
package com.example.revision

import kotlinx.serialization.Serializable

@Serializable
data class Scan(
    val id: Int,
    val barcode: String,
    val code: String,
    val description: String,
    var quantity: Double,
    val measure: String,
    val location: String,
    val shelf: String,
    val scan_nr: Int,
    var recheck: Boolean
)
