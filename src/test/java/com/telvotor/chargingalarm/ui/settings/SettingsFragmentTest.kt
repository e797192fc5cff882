/*
 * Drives the real settings screen under Robolectric. Each test opens SettingsActivity, acts on
 * preferences through clicks and dialogs, and checks both the summaries shown and the values in
 * the charging_alarm_settings file. The helpers idle the main looper because fragment commits,
 * list dialogs and activity results arrive as queued messages. The permission tests replay the
 * system's request intent with a chosen answer.
 */
package com.telvotor.chargingalarm.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import settings.SettingsManager

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * The Robolectric application. A SettingsManager built on it reads the same file the screen
     * writes.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so the volume summaries in every test depend on this maximum.
     */
    @Before
    fun musicStreamOf30() {
        // Volume steps of 2 (0, 2, ... 20), so a step index differs from its stored level.
        shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamMaxVolume(30)
    }

    /**
     * setup takes the activity through create, start and resume. Idling then runs the committed
     * fragment transaction, since commit is not immediate, so the fragment can be found in the
     * content container.
     */
    private fun open(): SettingsFragment {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    }

    private fun SettingsFragment.list(key: String) = findPreference<ListPreference>(key)!!

    private fun SettingsFragment.check(key: String) = findPreference<CheckBoxPreference>(key)!!

    /**
     * Opens the list's dialog and clicks the row whose value matches, the same path a user takes,
     * so the change listener runs. Each idle lets the dialog show or close. The value must be one
     * of the list's values.
     */
    private fun SettingsFragment.pick(key: String, value: String) {
        val preference = list(key)
        preference.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val listView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val index = preference.findIndexOfValue(value)
        listView.performItemClick(listView, index, listView.getItemIdAtPosition(index))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Flattens the screen, descending only into categories, so the result lists the preferences in
     * screen order without their category headers.
     */
    private fun leaves(group: PreferenceGroup): List<Preference> = (0 until group.preferenceCount).flatMap {
        val preference = group.getPreference(it)
        if (preference is PreferenceCategory) leaves(preference) else listOf(preference)
    }

    @Test
    fun screenShowsItsPreferencesWithDefaults() {
        val fragment = open()
        val screen = fragment.preferenceScreen
        // Only top-level children are counted, so four categories must sit directly under the
        // screen.
        assertEquals(4, (0 until screen.preferenceCount).count { screen.getPreference(it) is PreferenceCategory })
        // Nine leaves in this exact order, matching the keys that the listeners and
        // SettingsManager use.
        assertEquals(
            listOf(
                "is_vibration_enabled_pref", "is_sound_enabled_pref", "battery_high_level_pref",
                "battery_low_level_pref", "battery_high_Temperature_pref", "ring_on_silent_mode_pref",
                "vibrate_on_silent_mode_pref", "alarm_tone_pref", "alarm_volume_pref"
            ),
            leaves(screen).map { it.key }
        )
        assertEquals("Battery high level", fragment.list("battery_high_level_pref").title)
        assertEquals(5, leaves(screen).count { it.icon != null })
        // With nothing stored, the high level shows 100%, and the low level and temperature show
        // their Off summary with its leading space.
        assertEquals("Alarm when charged to : 100%", fragment.list("battery_high_level_pref").summary)
        assertEquals("100 % (Default)", fragment.list("battery_high_level_pref").entry)
        assertEquals(" Off", fragment.list("battery_low_level_pref").summary)
        assertEquals(" Off", fragment.list("battery_high_Temperature_pref").summary)
        // defaultAlarmVolume 10 is step 5 of a stream of 30.
        assertEquals("Volume level : 5", fragment.list("alarm_volume_pref").summary)
        assertTrue(fragment.check("is_vibration_enabled_pref").isChecked)
        assertFalse(fragment.check("ring_on_silent_mode_pref").isChecked)
    }

    @Test
    fun screenReadsStoredSettings() {
        // Values go to the app's own file before the screen opens, so these assertions show that
        // the fragment reads that file.
        SettingsManager(app).preferences.apply {
            setInt("battery_high_level_pref", 80)
            setInt("battery_low_level_pref", 20)
            setFloat("battery_high_Temperature_pref", 40f)
            setInt("alarm_volume_pref", 10)
            setBoolean("is_vibration_enabled_pref", false)
            setBoolean("is_sound_enabled_pref", true)
            setBoolean("vibrate_on_silent_mode_pref", true)
        }
        val fragment = open()
        assertEquals("Alarm when charged to : 80%", fragment.list("battery_high_level_pref").summary)
        assertEquals("Alarm when discharged to : 20%", fragment.list("battery_low_level_pref").summary)
        assertEquals("Alarm when hotter than : 40°C", fragment.list("battery_high_Temperature_pref").summary)
        // Stored 10 is step 5 with steps of 2, the same as the default.
        assertEquals("Volume level : 5", fragment.list("alarm_volume_pref").summary)
        assertFalse(fragment.check("is_vibration_enabled_pref").isChecked)
        assertTrue(fragment.check("is_sound_enabled_pref").isChecked)
        assertTrue(fragment.check("vibrate_on_silent_mode_pref").isChecked)
    }

    @Test
    fun checkBoxesStoreTheirValues() {
        val fragment = open()
        val keys = listOf(
            "is_vibration_enabled_pref", "is_sound_enabled_pref", "ring_on_silent_mode_pref", "vibrate_on_silent_mode_pref"
        )
        // One click toggles each box: the two that start on become false, and the two that start
        // off become true.
        keys.forEach { fragment.check(it).performClick() }
        // A fresh SettingsManager reads the file, which shows that the listeners wrote the values
        // through.
        val settings = SettingsManager(app)
        assertFalse(settings.isVibrationEnabled())
        assertFalse(settings.isSoundEnabled())
        assertTrue(settings.isRingOnSilentMode())
        assertTrue(settings.isVibrateOnSilentMode())
    }

    @Test
    fun listsStoreTheirPicksAndShowThemAgain() {
        val fragment = open()
        // Each pick goes through the dialog, so the listeners store Ints (a Float for temperature)
        // and rewrite the summaries.
        fragment.pick("battery_high_level_pref", "80")
        fragment.pick("battery_low_level_pref", "15")
        fragment.pick("battery_high_Temperature_pref", "42")
        fragment.pick("alarm_volume_pref", "6")
        assertEquals("Alarm when charged to : 80%", fragment.list("battery_high_level_pref").summary)
        assertEquals("Alarm when discharged to : 15%", fragment.list("battery_low_level_pref").summary)
        assertEquals("Alarm when hotter than : 42°C", fragment.list("battery_high_Temperature_pref").summary)
        // Picked 6 is step 3 when the stream maximum is 30.
        assertEquals("Volume level : 3", fragment.list("alarm_volume_pref").summary)
        val stored = SettingsManager(app).preferences.sharedPreferences
        assertEquals(80, stored.getInt("battery_high_level_pref", 0))
        assertEquals(42f, stored.getFloat("battery_high_Temperature_pref", 0f))
        assertEquals(6, stored.getInt("alarm_volume_pref", 0))

        // A new activity and fragment rebuild the screen from storage, which proves the picks
        // survive a reopen.
        val reopened = open()
        assertEquals("80", reopened.list("battery_high_level_pref").value)
        assertEquals("Alarm when discharged to : 15%", reopened.list("battery_low_level_pref").summary)
        assertEquals("Alarm when hotter than : 42°C", reopened.list("battery_high_Temperature_pref").summary)
        assertEquals("Volume level : 3", reopened.list("alarm_volume_pref").summary)
    }

    /**
     * Idling after the click lets a started picker, permission request or dialog be recorded
     * before the test looks for it.
     */
    private fun SettingsFragment.tapTone() {
        findPreference<Preference>("alarm_tone_pref")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pickedToneIsStoredAndOfferedNextTime() {
        // Granting before opening makes the tap start the picker at once, with no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val fragment = open()
        val activity = shadowOf(fragment.requireActivity())
        fragment.tapTone()
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        // With no tone stored, the picker's existing tone is the system default alarm URI.
        assertEquals(
            Settings.System.DEFAULT_ALARM_ALERT_URI,
            picker.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI)
        )

        val tone = Uri.parse("content://media/internal/audio/media/7")
        // A RESULT_OK with a picked URI must be stored, because the next picker starts from it.
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        fragment.tapTone()
        val next = activity.nextStartedActivityForResult.intent
        assertEquals(tone, next.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))

        activity.receiveResult(next, Activity.RESULT_CANCELED, null)
        assertEquals(tone.toString(), SettingsManager(app).alarmToneUri())
    }

    /** Answers the permission request that a tap on the tone made, as the system's dialog would. */
    private fun SettingsFragment.answerPermission(result: Int, permission: String = Manifest.permission.READ_MEDIA_AUDIO) {
        val activity = shadowOf(requireActivity())
        // Robolectric records the fragment's permission request as a started activity with the
        // request-permissions action. Its names extra must hold only the expected permission.
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        val asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(listOf(permission), asked.toList())
        // The answer pairs each asked name with a result, as the system's reply does, and is fed
        // back so the fragment's onRequestPermissionsResult runs. The idle lets any picker or
        // dialog that follows happen.
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        activity.receiveResult(request, Activity.RESULT_OK, answer)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun grantedRequestOpensThePicker() {
        // Below Android 13 the storage permission is asked instead.
        for ((sdk, permission) in listOf(32 to Manifest.permission.READ_EXTERNAL_STORAGE, 35 to Manifest.permission.READ_MEDIA_AUDIO)) {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            val fragment = open()
            fragment.tapTone()
            // The grant is recorded before the answer arrives, so the app's permission state
            // agrees with the reply.
            shadowOf(app).grantPermissions(permission)
            fragment.answerPermission(PackageManager.PERMISSION_GRANTED, permission)
            val picker = shadowOf(fragment.requireActivity()).nextStartedActivityForResult.intent
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        }
    }

    @Test
    fun denialLeadsToAppSettingsOnlyWhenTheSystemWillNotAskAgain() {
        val fragment = open()
        val packageManager = shadowOf(fragment.requireActivity().packageManager)
        // With the rationale flag true, the system may still ask again, so a denial brings up no
        // dialog.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO, true)
        fragment.tapTone()
        fragment.answerPermission(PackageManager.PERMISSION_DENIED)
        assertNull(ShadowDialog.getLatestDialog())

        // With the flag false after a denial, the system won't ask again, so a dialog offers the
        // app settings page instead.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO, false)
        fragment.tapTone()
        fragment.answerPermission(PackageManager.PERMISSION_DENIED)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button must start the app details screen for this package, with data of the
        // form package:<packageName>.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.telvotor.batteryalarm.free", settings.dataString)
    }
}
