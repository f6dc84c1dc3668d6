/*
 * Passes an already fetched project list to onSuccess, switching to the main dispatcher first.
 */
package unnamed

import com.example.revision.ProjectWorkers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deliverFetchedProjects(onSuccess: (List<ProjectWorkers>) -> Unit, fetchedProjects: List<ProjectWorkers>){
   withContext(Dispatchers.Main) {
    onSuccess(fetchedProjects)
}
}
