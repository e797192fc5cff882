/*
 * Gives the alarm code the system AudioManager, fetched once at construction.
 */
package media

import android.content.Context
import android.media.AudioManager

/**
 * Holds the system audio service that the alarm plays through.
 */
class AlarmMediaManager(context: Context) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
