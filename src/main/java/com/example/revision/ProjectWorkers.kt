package com.example.revision

// Project workers
data class ProjectWorkers (val project: Project, val workerId: Int)
