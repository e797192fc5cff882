/*
 * Saves a pick in the battery low level list and rewrites its summary from the same string.
 */
package listeners

import androidx.preference.Preference
import com.telvotor.chargingalarm.ui.settings.SettingsFragment

/**
 * Stores the picked battery low level as an Int (0 is Off) and shows its summary.
 */
class LowLevelChangeListener(private val fragment: SettingsFragment) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // The list hands over its value as a String. A value that isn't an integer makes toInt
        // throw.
        val value = newValue as String
        fragment.settingsManager.preferences.setInt("battery_low_level_pref", value.toInt())
        preference.summary = fragment.getLowLevelSummary(value)
        return true
    }
}
