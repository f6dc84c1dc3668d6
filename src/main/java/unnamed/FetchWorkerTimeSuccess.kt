package unnamed

import com.example.revision.getLoggedInUser

private suspend fun fetchWorkerTimeSuccess(
    workerTime: Database.PostWorkerTime,
    onSuccess: (String) -> Unit
) {
    // Requires a logged-in user, or !! throws before onSuccess is reached.
    getLoggedInUser()!!.startTime = workerTime.startOfWork
    getLoggedInUser()!!.endTime = workerTime.endOfWork
    getLoggedInUser()!!.pauseTime = workerTime.pauseTime
    onSuccess("Success")
}
