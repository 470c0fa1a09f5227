// Stand-in for the flutter_callkit_incoming plugin (not served on any registry here): loops the
// device's default ringtone while a call rings.
package com.hiennv.flutter_callkit_incoming

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

class CallkitSoundPlayerManager(private val context: Context) {
    val isPlaying: Boolean get() = player?.isPlaying == true

    fun play() {
        stop()
        val ringtone = MediaPlayer()
        try {
            ringtone.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
            )
            ringtone.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            ringtone.isLooping = true
            ringtone.prepare()
            ringtone.start()
            player = ringtone
        } catch (e: Exception) {
            // A device without a playable ringtone stays silent.
            ringtone.release()
        }
    }

    fun stop() {
        player?.run {
            stop()
            release()
        }
        player = null
    }

    private companion object {
        /** The one ringtone that rings, so that any manager, the receiver's too, can stop it. */
        var player: MediaPlayer? = null
    }
}
