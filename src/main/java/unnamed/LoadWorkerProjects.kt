/*
 * Fetches the worker's projects from a JSON endpoint and hands them to helper functions that
 * deliver results or errors. The blocking HTTP call and the parsing run on Dispatchers.IO. Each
 * array element becomes a Project wrapped in ProjectWorkers. Parse failures reach onError directly
 * on the Main dispatcher.
 */
package unnamed

import com.example.revision.Project
import com.example.revision.ProjectWorkers
import com.example.revision.loggedInUser

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException

suspend fun loadWorkerProjects(
    apiUrl: String,
    database: Database,
    onSuccess: (List<ProjectWorkers>) -> Unit,
    onError: (String) -> Unit
) = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .build()
        // execute() blocks the current thread, which is why the whole body runs inside
        // withContext(Dispatchers.IO).
        val response = database.client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string()
            responseBody?.let {
                val jsonArray = JSONArray(it)
                val projectList = mutableListOf<ProjectWorkers>()
                // Each element needs id, name, projectDate and status keys. A missing key or wrong
                // type throws JSONException, which is caught below.
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)

                    // workerId comes from the logged-in user rather than the response, so every
                    // entry in the list carries the same id.
                    val projectWorker = ProjectWorkers(

                        Project(

                        id = jsonObject.getInt("id"),
                        name = jsonObject.getString("name"),
                        projectDate = jsonObject.getString("projectDate"),
                        status = jsonObject.getString("status"),
                    ),
                        workerId = loggedInUser!!.id,


                    )
                    projectList.add(projectWorker)
                }

                deliverFetchedProjects(onSuccess, projectList)
            }
        } else {
            // The response is closed before the error callback, since its body is never read on
            // this path.
            response.close()
            deliverProjectsError(onError)
        }
    } catch (e: JSONException) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            onError("Error: Unable to parse response")
        }
    } catch (e: IOException) {
        e.printStackTrace()
        // The IOException is passed along so that its message can appear in the error text.
        deliverProjectsNetworkError(onError, e)
    }
}
