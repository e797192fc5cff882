/*
 * Thin setter layer over one SharedPreferences; reads go to sharedPreferences directly.
 */
package settings

import android.content.SharedPreferences

/**
 * The SharedPreferences file that holds the app's settings, with a setter for each stored type.
 */
class AppPreferences(val sharedPreferences: SharedPreferences) {
    /**
     * Each setter opens its own editor and calls apply, so the value can be read at once and is
     * written to disk in the background.
     */
    fun setString(key: String, value: String) = sharedPreferences.edit().putString(key, value).apply()

    fun setBoolean(key: String, value: Boolean) = sharedPreferences.edit().putBoolean(key, value).apply()

    fun setInt(key: String, value: Int) = sharedPreferences.edit().putInt(key, value).apply()

    fun setFloat(key: String, value: Float) = sharedPreferences.edit().putFloat(key, value).apply()
}
