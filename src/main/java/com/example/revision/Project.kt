package com.example.revision

// Project
data class Project(val id: Int, val name: String, val projectDate: String, val status: String)
