/*
 * Copies start, end and pause times from the fetched record onto the logged-in user, then reports
 * success.
 */
package unnamed

import com.example.revision.loggedInUser

suspend fun fetchWorkerTimeSuccess(
    workerTime: Database.PostWorkerTime,
    onSuccess: (String) -> Unit
) {
    // The !! throws a NullPointerException if no user is logged in.
    loggedInUser!!.startTime = workerTime.startOfWork
    loggedInUser!!.endTime = workerTime.endOfWork
    loggedInUser!!.pauseTime = workerTime.pauseTime
    onSuccess("Success")
}
