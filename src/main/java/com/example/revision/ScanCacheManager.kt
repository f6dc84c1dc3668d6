/*
 * Stores one list of scans as JSON in private shared preferences, tagged with the user ID and
 * location it was last saved for. Each change loads the whole list, edits it in memory and saves
 * it back with a fresh user and location tag. So the latest writer's pair labels the entire list.
 * hasCacheForUser checks a caller's pair against that tag, and clearCache drops the list and the
 * tag together.
 */
package com.example.revision

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType

class ScanCacheManager(private val context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("scan_cache", Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * Generic type arguments are erased at runtime, so Moshi is given the full List<Scan> type
     * explicitly to build the adapter below.
     */
    private val scanListType: ParameterizedType = Types.newParameterizedType(List::class.java, Scan::class.java)
    private val scanListAdapter: JsonAdapter<List<Scan>> = moshi.adapter(scanListType)

    companion object {
        private const val SCANS_KEY = "cached_scans"
        private const val USER_ID_KEY = "cached_user_id"
        private const val LOCATION_KEY = "cached_location"
    }

    // Save scans to cache
    fun saveScans(scans: List<Scan>, userId: String, location: String) {
        // All three keys go into one edit. The list and its tag change together, and apply()
        // updates memory at once while writing to disk in the background.
        val scansJson = scanListAdapter.toJson(scans)
        sharedPreferences.edit()
            .putString(SCANS_KEY, scansJson)
            .putString(USER_ID_KEY, userId)
            .putString(LOCATION_KEY, location)
            .apply()
    }

    // Unreadable cached data is treated as an empty cache
    fun loadScans(): MutableList<Scan>? {
        val scansJson = sharedPreferences.getString(SCANS_KEY, null)
        return if (scansJson != null) {
            try {
                scanListAdapter.fromJson(scansJson)?.toMutableList()
            } catch (e: Exception) {
                // Returning null here lets addScan start from an empty list, so its next save
                // overwrites the unreadable JSON.
                null
            }
        } else {
            null
        }
    }

    // Add a single scan to cache
    fun addScan(scan: Scan, userId: String, location: String) {
        // Rewrites the whole list: with three cached scans, adding one stores four and retags them
        // all with these arguments.
        val currentScans = loadScans() ?: mutableListOf()
        currentScans.add(scan)
        saveScans(currentScans, userId, location)
    }

    fun removeScan(index: Int, userId: String, location: String) {
        val currentScans = loadScans() ?: mutableListOf()
        // An out-of-range index or an empty cache changes nothing, not even the stored user and
        // location.
        if (index in currentScans.indices) {
            currentScans.removeAt(index)
            saveScans(currentScans, userId, location)
        }
    }

    fun updateScan(index: Int, updatedScan: Scan, userId: String, location: String) {
        val currentScans = loadScans() ?: mutableListOf()
        if (index in currentScans.indices) {
            // Replaces the scan in place, so the order of the other scans is kept.
            currentScans[index] = updatedScan
            saveScans(currentScans, userId, location)
        }
    }

    // Clear cache
    fun clearCache() {
        sharedPreferences.edit()
            .remove(SCANS_KEY)
            .remove(USER_ID_KEY)
            .remove(LOCATION_KEY)
            .apply()
    }

    // Check if we have cached data for a specific user/location combination
    fun hasCacheForUser(userId: String, location: String): Boolean {
        val cachedUserId = sharedPreferences.getString(USER_ID_KEY, null)
        val cachedLocation = sharedPreferences.getString(LOCATION_KEY, null)
        // Both must match. Stored nulls never equal the non-null arguments, so after clearCache
        // this returns false.
        return cachedUserId == userId && cachedLocation == location
    }

    // Get cached user ID
    fun getCachedUserId(): String? {
        return sharedPreferences.getString(USER_ID_KEY, null)
    }

    // Get cached location
    fun getCachedLocation(): String? {
        return sharedPreferences.getString(LOCATION_KEY, null)
    }
}
