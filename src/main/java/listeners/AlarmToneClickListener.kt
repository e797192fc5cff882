/*
 * Handles taps on the alarm tone preference through the fragment's PermissionManager.
 */
package listeners

import androidx.preference.Preference
import com.telvotor.chargingalarm.ui.settings.SettingsFragment

/**
 * Opens the ringtone picker when the app holds the permission, else asks for it with request
 * code 2121, which SettingsFragment.onRequestPermissionsResult answers.
 */
class AlarmToneClickListener(
    private val fragment: SettingsFragment,
    private val permission: String
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        // With no PermissionManager yet, the click counts as unhandled and nothing opens.
        val permissionManager = fragment.permissionManager ?: return false
        if (permissionManager.isGranted(permission)) {
            fragment.launchRingtonePicker()
        } else {
            permissionManager.request(permission, 2121)
        }
        // The tap is consumed in both branches, whether the picker opens now or after the
        // permission answer.
        return true
    }
}
