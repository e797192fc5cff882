/*
 * Reacts to a pick in the alarm volume list: it saves the value, then rewrites the summary.
 */
package listeners

import androidx.preference.Preference
import com.telvotor.chargingalarm.ui.settings.SettingsFragment

/**
 * Stores the picked alarm volume as an Int and shows its step index, the place of the value in
 * listValues, in the summary.
 */
class AlarmVolumeChangeListener(
    private val fragment: SettingsFragment,
    private val listValues: Array<String>
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val value = (newValue as String).toInt()
        fragment.settingsManager.preferences.setInt("alarm_volume_pref", value)
        // The summary shows the index, not the stored level. With a music stream maximum of 30,
        // the tests expect stored 6 to read as step 3.
        preference.summary = fragment.getAlarmVolumeSummary(fragment.findIndex(listValues, value).toString())
        return true
    }
}
