/*
 * Stores and reads back one cached user string and one device string in a private
 * SharedPreferences file named "users_cache". saveLoginData and clearCache change both keys
 * together, and apply() writes the change asynchronously.
 */
package com.example.revision

import android.content.Context
import android.content.SharedPreferences

class UsersCacheManager(private val context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("users_cache", Context.MODE_PRIVATE)

        companion object {
            private const val USER_KEY = "cached_user"
            private const val DEVICE_KEY = "cached_device"
        }

        fun saveLoginData(user: String, device: String) {
            sharedPreferences.edit()
                .putString(USER_KEY, user)
                .putString(DEVICE_KEY, device)
                .apply()
        }

        fun loadUser(): String? {
            // Returns an empty string, not null, when nothing has been saved or after clearCache.
            return sharedPreferences.getString(USER_KEY, "")
        }

        fun loadDevice(): String? {
            return sharedPreferences.getString(DEVICE_KEY, "")
        }

        fun clearCache() {
            sharedPreferences.edit()
                .remove(USER_KEY)
                .remove(DEVICE_KEY)
                .apply()
        }


}
