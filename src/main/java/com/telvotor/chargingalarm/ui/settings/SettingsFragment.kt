/*
 * Builds the settings screen in code and hands each preference's changes or clicks to a listener
 * object that receives this fragment. onAttach must run first: it injects settingsManager and
 * alarmMediaManager and creates the PermissionManager. onCreatePreferences then reads stored
 * values through settingsManager to fill checkboxes and four lists of numeric strings, using
 * findIndex to select the stored entry. A click on the alarm tone row goes to
 * AlarmToneClickListener. A granted permission opens the system ringtone picker, and
 * onActivityResult saves the picked URI. Request code 2121 is used for both the permission
 * callback and the picker result.
 */
package com.telvotor.chargingalarm.ui.settings

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.telvotor.batteryalarm.free.R
import di.Injectable
import injection.FragmentInjector
import listeners.AlarmToneClickListener
import listeners.AlarmVolumeChangeListener
import listeners.LowLevelChangeListener
import listeners.RingOnSilentListener
import listeners.SoundChangeListener
import listeners.VibrateOnSilentListener
import listeners.VibrationChangeListener
import media.AlarmMediaManager
import permissions.PermissionManager
import settings.SettingsManager
import thresholds.HighLevelChangeListener
import thresholds.HighTempChangeListener

class SettingsFragment : PreferenceFragmentCompat(), Injectable {
    /**
     * Set by FragmentInjector.inject in onAttach; every preference builder in onCreatePreferences
     * reads it, so injection has to happen before the screen is built.
     */
    lateinit var settingsManager: SettingsManager
    lateinit var alarmMediaManager: AlarmMediaManager
    /**
     * Stays null if onAttach finds no activity; callers use safe calls, so a null manager skips
     * both the rationale check and the settings shortcut.
     */
    var permissionManager: PermissionManager? = null
    /**
     * Assigned in onCreatePreferences from the preference manager's context; reading it before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only results for code 2121 are handled here, and only when the first permission is one
        // of the two storage or audio permissions the alarm tone row can ask for.
        if (requestCode == 2121) {
            if (permissions.isNotEmpty()) {
                if (permissions[0] == Manifest.permission.READ_MEDIA_AUDIO || permissions[0] == Manifest.permission.READ_EXTERNAL_STORAGE) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        launchRingtonePicker()
                    } else {
                        // Stays false when there is no PermissionManager or the platform is older
                        // than M, so in those cases the go-to-settings dialog is always shown
                        // after a denial.
                        var showRationale = false
                        permissionManager?.let {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                showRationale = it.activity.shouldShowRequestPermissionRationale(permissions[0])
                            }
                        }
                        // No rationale after a denial usually means the system will not prompt
                        // again, so the dialog sends the user to the app's settings page instead.
                        if (!showRationale) {
                            activity?.let {
                                AlertDialog.Builder(it)
                                    .setCancelable(true)
                                    .setTitle("Permission Necessary")
                                    .setMessage("To add custom AlarmTone , you need to allow STORAGE permission")
                                    .setPositiveButton(
                                        "Go To Settings",
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                permissionManager?.openAppSettings()
                                            }
                                        })
                                    .create()
                                    .show()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The preference manager's context is used for the screen and its categories, while the
        // individual preferences use requireContext().
        val prefWorkContext = preferenceManager.context
        appContext = prefWorkContext
        val root: PreferenceScreen = preferenceManager.createPreferenceScreen(prefWorkContext)

        val vibrationModeValue = CheckBoxPreference(requireContext()).apply {
            key = "is_vibration_enabled_pref"
            title = getString(R.string.label_activate_vibration_mode)
            // Seeds the checkbox with the value settingsManager currently reports; the default
            // only takes effect if the key has not been stored yet.
            setDefaultValue(settingsManager.isVibrationEnabled())
            onPreferenceChangeListener = VibrationChangeListener(this@SettingsFragment)
        }
        root.addPreference(vibrationModeValue)

        val soundModeValue = CheckBoxPreference(requireContext()).apply {
            key = "is_sound_enabled_pref"
            title = getString(R.string.label_activate_sound_mode)
            setDefaultValue(settingsManager.isSoundEnabled())
            onPreferenceChangeListener = SoundChangeListener(this@SettingsFragment)
        }
        root.addPreference(soundModeValue)

        val batteryThresholdCategoryPref = PreferenceCategory(prefWorkContext).apply {
            key = "key_threshold_pref_category"
            title = getString(R.string.pref_category_battery_threshold_label)
        }
        root.addPreference(batteryThresholdCategoryPref)

        val batteryHighLimitValue = ListPreference(requireContext()).apply {
            key = "battery_high_level_pref"
            title = context?.getString(R.string.label_battery_high_level)
            dialogTitle = context?.getString(R.string.label_battery_high_level)
            setDefaultValue(100.toString())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = context?.getDrawable(R.drawable.ic_setting_full_battery)
            }

            // Values run "0", "5", ... "100" (21 entries); the list values must stay numeric
            // because findIndex parses each one with toInt.
            val listValues = Array(21) { i -> (i * 5).toString() }

            val defaultIdx = findIndex(
                listValues, 100
            )

            val listEntries = arrayOfNulls<String>(21)
            for (i in listEntries.indices) {
                // With 100 present, defaultIdx is 20, so only the last entry reads "100 %
                // (default)". The first branch labels the last entry only if 100 ever drops out of
                // the list.
                listEntries[i] = if (defaultIdx < 0 && i == listEntries.size - 1) {
                    "100 % (${context?.getString(R.string.show_default)})"
                } else if (defaultIdx > 0 && defaultIdx == i) {
                    "${i * 5} % (${context?.getString(R.string.show_default)})"
                } else {
                    "${i * 5} %"
                }
            }

            entries = listEntries
            entryValues = listValues
            // The stored level is read as an Int. A value outside the list, such as 42, gives -1,
            // and the selection falls back to the last entry (100).
            var storedIdx = findIndex(
                listValues,
                settingsManager.preferences.sharedPreferences.getInt(
                    "battery_high_level_pref",
                    100
                )
            )
            if (storedIdx < 0) {
                setValueIndex(listValues.size - 1)
            } else {
                setValueIndex(storedIdx)
            }
            // value is the string just chosen by setValueIndex. ListPreference runs its summary
            // through String.format, so "%%" in the summary displays as a single percent sign.
            summary = getBatteryHighLevelSummary(value)
            onPreferenceChangeListener = HighLevelChangeListener(this@SettingsFragment)
        }
        batteryThresholdCategoryPref.addPreference(batteryHighLimitValue)

        val batteryLowLimitValue = ListPreference(requireContext()).apply {
            key = "battery_low_level_pref"
            title = context?.getString(R.string.label_battery_low_level)
            dialogTitle = context?.getString(R.string.label_battery_low_level)
            setDefaultValue(0.toString())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = context?.getDrawable(R.drawable.ic_setting_low_battery)
            }

            // Ten values, "0" to "45" in steps of 5; 0 is the default and is shown as "Off".
            val listValues = Array(10) { i -> (i * 5).toString() }

            val defaultIdx = findIndex(
                listValues, 0
            )

            val listEntries = arrayOfNulls<String>(10)
            for (i in listEntries.indices) {
                // defaultIdx is 0 here, so entry 0 becomes " Off (default)" and entries 1 to 9
                // read "5 %" to "45 %". The first branch applies only if 0 is missing.
                listEntries[i] = if (defaultIdx < 0 && i == listEntries.size - 1) {
                    "45 % (${context?.getString(R.string.show_default)})"
                } else if (defaultIdx >= 0 && defaultIdx == i) {
                    " Off (${context?.getString(R.string.show_default)})"
                } else {
                    "${i * 5} %"
                }
            }

            entries = listEntries
            entryValues = listValues
            var storedIdx = findIndex(
                listValues,
                settingsManager.preferences.sharedPreferences.getInt(
                    "battery_low_level_pref",
                    0
                )
            )
            // An unknown stored level selects INITIAL_INDEX, which is the Off entry, unlike the
            // high-level list, which falls back to its last entry.
            if (storedIdx < 0) {
                setValueIndex(INITIAL_INDEX)
            } else {
                setValueIndex(storedIdx)
            }
            // getLowLevelSummary maps "0" to " Off", so the summary and the entry label agree for
            // the default.
            summary = getLowLevelSummary(value)
            onPreferenceChangeListener = LowLevelChangeListener(this@SettingsFragment)
        }
        batteryThresholdCategoryPref.addPreference(batteryLowLimitValue)

        val batteryHighTemperatureLimitValue = ListPreference(requireContext()).apply {
            key = "battery_high_Temperature_pref"
            title = context?.getString(R.string.label_battery_high_temperature)
            dialogTitle = context?.getString(R.string.label_battery_high_temperature)
            setDefaultValue(25.0f.toString())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = context?.getDrawable(R.drawable.ic_setting_temperature)
            }

            // Temperatures "25" to "50" (26 entries); the lowest value, 25, is the default and is
            // labelled Off.
            val listValues = Array(26) { i -> (i + 25).toString() }

            val defaultIdx = findIndex(
                listValues, 25
            )

            val listEntries = arrayOfNulls<String>(26)
            for (i in listEntries.indices) {
                // Since 25 is at index 0, entry 0 reads " Off  (default)" and the rest append the
                // show_degree string, for example index 12 gives "37" plus that string.
                listEntries[i] = if (defaultIdx < 0 && i == listEntries.size - 1) {
                    "50${context?.getString(R.string.show_degree)} (${context?.getString(R.string.show_default)})"
                } else if (defaultIdx >= 0 && defaultIdx == i) {
                    " Off  (${context?.getString(R.string.show_default)})"
                } else {
                    "${i + 25}${context?.getString(R.string.show_degree)}"
                }
            }

            entries = listEntries
            entryValues = listValues
            /**
             * Using the findIndex function to have the user chosen list entry be
             * set as the preset value, and then a summary set accordingly below
             */
            var storedIdx = findIndex(
                listValues,
                settingsManager.preferences.sharedPreferences.getFloat(
                    "battery_high_Temperature_pref",
                    25.0f
                ).toInt()
            )
            if (storedIdx < 0) {
                setValueIndex(listValues.size - 1)
            } else {
                setValueIndex(storedIdx)
            }
            summary = getHighTemperatureSummary(value)
            onPreferenceChangeListener = HighTempChangeListener(this@SettingsFragment)
        }
        batteryThresholdCategoryPref.addPreference(batteryHighTemperatureLimitValue)

        val silentModeCategoryPref = PreferenceCategory(prefWorkContext).apply {
            key = "key_silent_mode_pref_category"
            title = getString(R.string.pref_category_silent_mode_label)
        }
        root.addPreference(silentModeCategoryPref)

        val ringOnSilentModeValue = CheckBoxPreference(requireContext()).apply {
            key = "ring_on_silent_mode_pref"
            title = getString(R.string.label_ring_on_silent_mode)
            setDefaultValue(settingsManager.isRingOnSilentMode())
            onPreferenceChangeListener = RingOnSilentListener(this@SettingsFragment)
        }
        silentModeCategoryPref.addPreference(ringOnSilentModeValue)

        val vibrationOnSilentModeValue = CheckBoxPreference(requireContext()).apply {
            key = "vibrate_on_silent_mode_pref"
            title = getString(R.string.label_vibrate_on_silent_mode)
            setDefaultValue(settingsManager.isVibrateOnSilentMode())
            onPreferenceChangeListener = VibrateOnSilentListener(this@SettingsFragment)

         }
        silentModeCategoryPref.addPreference(vibrationOnSilentModeValue)

        val alarmTonePrefCategory = PreferenceCategory(prefWorkContext).apply {
            key = "key_alarm_tone_pref_category"
            title = getString(R.string.pref_category_alarm_tone_setting_label)
        }
        root.addPreference(alarmTonePrefCategory)

        val alarmTonePrefValue = Preference(requireContext()).apply {
            key = "alarm_tone_pref"
            title = context?.getString(R.string.label_alarm_tone)
            summary = context?.getString(R.string.summary_alarm_tone)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = context?.getDrawable(R.drawable.ic_alarm_tone_settings)
            }

            // Android 13 (TIRAMISU) and later use READ_MEDIA_AUDIO; older versions use
            // READ_EXTERNAL_STORAGE. onRequestPermissionsResult accepts exactly these two names.
            val perm = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                Manifest.permission.READ_MEDIA_AUDIO
            }else Manifest.permission.READ_EXTERNAL_STORAGE

            onPreferenceClickListener = AlarmToneClickListener(this@SettingsFragment,perm)
        }
        alarmTonePrefCategory.addPreference(alarmTonePrefValue)

        val volumePrefCategory = PreferenceCategory(prefWorkContext).apply {
           key = "key_volume_setting_pref_category"
           title = this@SettingsFragment.getString(R.string.pref_category_alarm_volume_setting_label)
        }
        root.addPreference(volumePrefCategory)

        // The list below scales this maximum into 11 steps, so its values depend on the device's
        // music stream range.
        val maxMusicVolume = alarmMediaManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        val volumePrefValue = ListPreference(requireContext()).apply {
           key = "alarm_volume_pref"
           title = context?.getString(R.string.label_alarm_volume)
           dialogTitle = context?.getString(R.string.label_alarm_volume)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = context?.getDrawable(R.drawable.ic_volume_settings)
            }

            val SPLIT_SIZE = 11

            // Integer division: a maximum of 15 gives a step of 1 and values "0" to "10", while 25
            // gives a step of 2 and values "0" to "20". Below 11, every value is "0".
            val entryLevelDiff = (maxMusicVolume / SPLIT_SIZE)
            val listValues = Array(SPLIT_SIZE) { i -> (entryLevelDiff * i).toString() }

            // Because the top value is step times 10, it usually falls short of the maximum. For
            // 15, findIndex returns -1, and the last entry gets the default label.
            val defaultIdx = findIndex(
                listValues,
                maxMusicVolume
            )

            val listEntries = arrayOfNulls<String>(listValues.size)
            for (i in listEntries.indices) {
                // Labels are the step numbers 0 to 10, not raw volume levels, so the user sees the
                // same scale on every device.
                listEntries[i] = if (defaultIdx < 0 && i == listEntries.size - 1) {
                    "${i} (${context?.getString(R.string.show_default)})"
                } else if (defaultIdx > 0 && defaultIdx == i) {
                    "${i} (${context?.getString(R.string.show_default)})"
                } else {
                    "${i}"
                }
            }
            entries = listEntries
            entryValues = listValues

            val defaultVal = settingsManager.defaultAlarmVolume
            // This local value shadows ListPreference.value inside apply. It holds the stored raw
            // volume and falls back to settingsManager.defaultAlarmVolume.
            var value = settingsManager.preferences.sharedPreferences.getInt(
                "alarm_volume_pref",
                defaultVal
            )

            // findIndex returns the first match, so with a step of 0 any stored 0 maps to index 0.
            // An unmatched volume selects the last step.
            var storedIdx = findIndex(listValues, value)
            if (storedIdx < 0) {
                storedIdx = listValues.size - 1
            }
            setValueIndex(storedIdx)

            // The summary shows the step index, such as "10", not the stored volume value. The
            // listener also receives listValues.
            summary = getAlarmVolumeSummary(storedIdx.toString())
            onPreferenceChangeListener = AlarmVolumeChangeListener(this@SettingsFragment,listValues)
        }
        volumePrefCategory.addPreference(volumePrefValue)

        // Replace existing PreferenceScreen with a new one
        preferenceScreen = root
    }

    /**
     * Opens the system ringtone picker so the user can choose the alarm tone.
     */
    fun launchRingtonePicker() {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        // The currently chosen tone is passed as the existing URI so the picker opens with it
        // highlighted.
        val audioUri: Uri =
            Uri.parse(settingsManager.alarmToneUri())
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, audioUri)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
        val defaultUri: Uri = Uri.parse(settingsManager.defaultAlarmToneUri)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, ("Choose Alarm Tone"))
        // The result arrives in onActivityResult with the same code 2121 that the permission
        // callback uses; the two callbacks are separate, so they do not collide.
        startActivityForResult(intent, 2121)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked. A cancelled pick normally returns no picked URI, so the
        // stored tone is left unchanged.
        if (requestCode == 2121) {
            val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                // Saved under alarm_tone_pref, the same key the alarm tone preference row uses.
                settingsManager.preferences.setString(
                    "alarm_tone_pref",uri.toString()
                )
                Log.d("ringtoneuri", uri.toString())

            }
        }
    }

    /**
     * Linear scan that returns the first index whose entry parses to value, for example
     * ["0","5","10"] with 5 gives 1. Non-numeric entries throw NumberFormatException.
     */
    fun findIndex(arr: Array<String>, value: Int): Int {
        for (i in arr.indices) {
            if (arr[i].toInt() == value) {
                return i
            }
        }
        // -1 means none of the entries equals the given value
        return -1
    }

    /**
     * Builders for the summaries shown under the preferences
     */
    fun getAlarmVolumeSummary(value: String): String {
        // Joins the localized label with " : " and the step index, for example "label : 7".
        return context?.getString(R.string.summary_alarm_volume).toString() +
                " : " + value
    }

    fun getBatteryHighLevelSummary(value: String) = run {
        "${context?.getString(R.string.summary_battery_high_level)} : ${value}%%"
    }

    fun getLowLevelSummary(value: String) = run {
        // A level of "0" means the alarm is off, so no number is shown. Any other level shows the
        // label and the value with a percent sign after formatting.
        if (value.toInt() == 0) {
            " Off"
        } else {
            "${context?.getString(R.string.summary_battery_low_level)} : ${value}%%"
        }
    }

    fun getHighTemperatureSummary(value: String): String {
        var summaryMsg: String = ""
        // 25 is the bottom of the temperature list and means off; other values show the label, the
        // number and the show_degree string.
        if (value.toInt() == 25) {
            summaryMsg = " Off"
        } else {
            summaryMsg =
                "${context?.getString(R.string.summary_battery_high_temperature)} : ${value}" +
                        "${context?.getString(R.string.show_degree)}"
        }
        return summaryMsg
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Must run before onCreate, which calls onCreatePreferences, because the preference
        // builders read the injected managers.
        FragmentInjector.inject(this)
        // PermissionManager gets both the activity and this fragment; it is only created when an
        // activity is attached.
        activity?.let{ permissionManager = PermissionManager(it,this) }
    }

    companion object {
        /**
         * Index 0 of the low-level list, the Off entry, used when the stored low level is not in
         * the list.
         */
        @JvmField
        val INITIAL_INDEX: Int = 0
    }
}
