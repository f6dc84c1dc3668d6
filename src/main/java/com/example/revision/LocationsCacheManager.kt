/*
 * Caches a WorkerLocations list and a list of free location strings as JSON in a private
 * SharedPreferences file, tagging the location list with a project id. Moshi adapters built once
 * per instance serialize both lists. Saves write asynchronously with apply, and loads return null
 * when the key is missing or parsing fails. Callers can check isCacheForCurrentProject before
 * trusting loadLocations, and clearCache removes all three keys.
 */
package com.example.revision

import android.content.Context
import android.content.SharedPreferences

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.lang.reflect.ParameterizedType

class LocationsCacheManager(private val context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("locations_cache", Context.MODE_PRIVATE)
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    
    /**
     * Generic arguments are erased at runtime, so the List<WorkerLocations> type is built
     * explicitly for moshi.adapter.
     */
    private val locationListType: ParameterizedType = Types.newParameterizedType(
        List::class.java, WorkerLocations::class.java
    )
    private val locationListAdapter: JsonAdapter<List<WorkerLocations>> = moshi.adapter(locationListType)
    
    private val stringListType: ParameterizedType = Types.newParameterizedType(
        List::class.java, String::class.java
    )
    private val stringListAdapter: JsonAdapter<List<String>> = moshi.adapter(stringListType)
    
    companion object {
        private const val LOCATIONS_KEY = "cached_locations"
        private const val FREE_LOCATIONS_KEY = "cached_free_locations"
        private const val PROJECT_ID_KEY = "cached_project_id"
    }
    
    /**
     * Locations and project id go through one editor, so they are applied together;
     * saveFreeLocations never touches the id.
     */
    fun saveLocations(locations: List<WorkerLocations>, projectId: Int) {
        val locationsJson = locationListAdapter.toJson(locations)
        sharedPreferences.edit()
            .putString(LOCATIONS_KEY, locationsJson)
            .putInt(PROJECT_ID_KEY, projectId)
            .apply()
    }
    
    fun loadLocations(): MutableList<WorkerLocations>? {
        val locationsJson = sharedPreferences.getString(LOCATIONS_KEY, null)
        return if (locationsJson != null) {
            try {
                // A stored JSON null also yields null, and any parse exception is swallowed.
                locationListAdapter.fromJson(locationsJson)?.toMutableList()
            } catch (e: Exception) {
                null
            }
        } else null
    }
    
    fun saveFreeLocations(freeLocations: List<String>) {
        val locationsJson = stringListAdapter.toJson(freeLocations)
        sharedPreferences.edit()
            .putString(FREE_LOCATIONS_KEY, locationsJson)
            .apply()
    }
    
    fun loadFreeLocations(): MutableList<String>? {
        val locationsJson = sharedPreferences.getString(FREE_LOCATIONS_KEY, null)
        return if (locationsJson != null) {
            try {
                stringListAdapter.fromJson(locationsJson)?.toMutableList()
            } catch (e: Exception) {
                null
            }
        } else null
    }
    
    fun isCacheForCurrentProject(projectId: Int): Boolean {
        // With no id stored, the default -1 is compared, so any other projectId gives false.
        val cachedProjectId = sharedPreferences.getInt(PROJECT_ID_KEY, -1)
        return cachedProjectId == projectId
    }
    
    fun clearCache() {
        sharedPreferences.edit()
            .remove(LOCATIONS_KEY)
            .remove(FREE_LOCATIONS_KEY)
            .remove(PROJECT_ID_KEY)
            .apply()
    }
}
