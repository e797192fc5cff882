/*
 * Saves a pick in the battery high level list and rewrites its summary from the same string.
 */
package thresholds

import androidx.preference.Preference
import com.telvotor.chargingalarm.ui.settings.SettingsFragment

/**
 * Stores the picked battery high level as an Int and shows its summary.
 */
class HighLevelChangeListener(private val fragment: SettingsFragment) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // For example, picking 80 stores Int 80, and the tests expect the summary "Alarm when
        // charged to : 80%".
        val value = newValue as String
        fragment.settingsManager.preferences.setInt("battery_high_level_pref", value.toInt())
        preference.summary = fragment.getBatteryHighLevelSummary(value)
        return true
    }
}
