/*
 * Makes a blocking HTTP call, reads the integer "count" field from the JSON body, and reports
 * either that number or an error message through callbacks switched to Dispatchers.Main.
 */
package unnamed

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

suspend fun countObjects(
    client: OkHttpClient,
    request: Request,
    onSuccess: (Int) -> Unit,
    onError: (String) -> Unit
) {
    try {
        // execute() blocks the calling thread until the response or an IOException arrives.
        val response = client.newCall(request).execute()

        if (!response.isSuccessful) {
            response.close()
            withContext(Dispatchers.Main) {
                // The status code is still readable after close, so a 404 yields "Error: 404".
                onError("Error: ${response.code}")
            }
            return
        }

        val responseBody = response.body?.string()
        if (responseBody != null) {
            try {
                val jsonObject = JSONObject(responseBody)
                // getInt throws JSONException when "count" is missing or not convertible to int,
                // which leads to the parse-error branch.
                val objectCount: Int = jsonObject.getInt("count")
                withContext(Dispatchers.Main) {
                    onSuccess(objectCount)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    onError("Error: Unable to parse response")
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                onError("Error: Response body is null")
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            onError("Network Error: ${e.localizedMessage}")
        }
    }
}
