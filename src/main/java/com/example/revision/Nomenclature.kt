package com.example.revision

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Nomenclature
@JsonClass(generateAdapter = true)
data class Nomenclature(
    @Json(name = "barkodas") var barcode: String,
    @Json(name = "kodas") val code: String,
    @Json(name = "grupe") val group: String,
    @Json(name = "matas") val measure: String,
    @Json(name = "pavadinimas") var name: String,
    @Json(name = "arAtpazintas") val unknown: Boolean
)
