/*
 * Saves check box changes straight to the app's own settings file. Each subclass only fixes the
 * key, which matches a key that SettingsManager reads back.
 */
package listeners

import androidx.preference.Preference
import com.telvotor.chargingalarm.ui.settings.SettingsFragment

/**
 * Stores a check box's new Boolean in the fragment's SettingsManager under the given key.
 */
open class CheckBoxChangeListener(
    private val fragment: SettingsFragment,
    private val key: String
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // newValue must be a Boolean, as a CheckBoxPreference sends. Returning true lets the box
        // show its new state.
        fragment.settingsManager.preferences.setBoolean(key, newValue as Boolean)
        return true
    }
}

class VibrationChangeListener(fragment: SettingsFragment) :
    CheckBoxChangeListener(fragment, "is_vibration_enabled_pref")

class SoundChangeListener(fragment: SettingsFragment) :
    CheckBoxChangeListener(fragment, "is_sound_enabled_pref")

class RingOnSilentListener(fragment: SettingsFragment) :
    CheckBoxChangeListener(fragment, "ring_on_silent_mode_pref")

class VibrateOnSilentListener(fragment: SettingsFragment) :
    CheckBoxChangeListener(fragment, "vibrate_on_silent_mode_pref")
