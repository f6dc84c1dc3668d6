/*
 * Defines an immutable device record pairing an integer id with a name.
 */
package com.example.revision

/**
 * Generated equals and hashCode compare id and name together.
 */
data class Device(val id: Int, val name: String)
