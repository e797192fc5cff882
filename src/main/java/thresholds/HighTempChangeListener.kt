/*
 * Saves a pick in the high temperature list and rewrites its summary from the same string.
 */
package thresholds

import androidx.preference.Preference
import com.telvotor.chargingalarm.ui.settings.SettingsFragment

/**
 * Stores the picked high temperature as a Float (25 is Off) and shows its summary.
 */
class HighTempChangeListener(private val fragment: SettingsFragment) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val value = newValue as String
        // Stored as a Float: picking 42 stores 42f, and the tests expect "Alarm when hotter than :
        // 42°C".
        fragment.settingsManager.preferences.setFloat("battery_high_Temperature_pref", value.toFloat())
        preference.summary = fragment.getHighTemperatureSummary(value)
        return true
    }
}
