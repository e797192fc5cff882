/*
 * Fills a SettingsFragment's settingsManager and alarmMediaManager with new instances built on the
 * application context rather than the activity.
 */
package injection

import com.telvotor.chargingalarm.ui.settings.SettingsFragment
import media.AlarmMediaManager
import settings.SettingsManager

/**
 * Hands the settings screen the app's SettingsManager and AlarmMediaManager.
 */
object FragmentInjector {
    fun inject(fragment: SettingsFragment) {
        val context = fragment.requireContext().applicationContext
        fragment.settingsManager = SettingsManager(context)
        fragment.alarmMediaManager = AlarmMediaManager(context)
    }
}
