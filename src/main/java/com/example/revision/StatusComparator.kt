package com.example.revision

// Orders locations by status: assigned, then started, then finished; unknown statuses go last.
class StatusComparator : Comparator<WorkerLocations> {
    /**
     * Matching is exact and case-sensitive; same-rank statuses compare equal, so a stable sort
     * keeps their order.
     */
    override fun compare(a: WorkerLocations, b: WorkerLocations) = compareValues(
        when (a.status) {
            "Priskirta" -> 0
            "Pradėta" -> 1
            "Baigta" -> 2
            else -> 3
        },
        when (b.status) {
            "Priskirta" -> 0
            "Pradėta" -> 1
            "Baigta" -> 2
            else -> 3
        }
    )
}
