/*
 * Reads the app's settings from the charging_alarm_settings file through AppPreferences, with a
 * default for every key that has never been stored.
 */
package settings

import android.content.Context
import android.media.RingtoneManager

/**
 * The app's stored settings. They live in a file of their own: the settings screen's
 * ListPreferences store their values as strings in the default file under the same keys.
 */
class SettingsManager(context: Context) {
    val preferences = AppPreferences(context.getSharedPreferences("charging_alarm_settings", Context.MODE_PRIVATE))

    val defaultAlarmVolume = 10

    val defaultAlarmToneUri: String = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()

    /**
     * Vibration and sound default to on, and the silent-mode options default to off, until a check
     * box change stores a value.
     */
    fun isVibrationEnabled() = preferences.sharedPreferences.getBoolean("is_vibration_enabled_pref", true)

    fun isSoundEnabled() = preferences.sharedPreferences.getBoolean("is_sound_enabled_pref", true)

    fun isRingOnSilentMode() = preferences.sharedPreferences.getBoolean("ring_on_silent_mode_pref", false)

    fun isVibrateOnSilentMode() = preferences.sharedPreferences.getBoolean("vibrate_on_silent_mode_pref", false)

    /**
     * With no tone stored, the system's default alarm URI is returned, so the picker has a tone to
     * start from.
     */
    fun alarmToneUri(): String = preferences.sharedPreferences.getString("alarm_tone_pref", null) ?: defaultAlarmToneUri
}
