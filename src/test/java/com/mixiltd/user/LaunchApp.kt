/*
 * Runs one launch inside a single Robolectric test, in an order that matters. The init provider is
 * set up first, as Android creates providers before any activity. The activity is then built and
 * set up with the intent, and Dart's side is played through the stub messenger. The main looper is
 * idled before anything is printed, since work posted to it would otherwise still be pending.
 */
package com.mixiltd.user

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (not part of the test run): starts the app as Android would, with the deep
 * link in -Dlaunch.uri and the push data in -Dlaunch.extras (key=value,key=value), tells it that
 * Dart is listening, and prints what it sent to Dart and the notifications it posted.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        Robolectric.setupContentProvider(MixiInitProvider::class.java)
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("launch.uri")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        // Example: -Dlaunch.extras="type=call, id = 7 ,junk" gives the String extras type=call and
        // id=7. Each piece is trimmed, and junk has no '=' so it is dropped; limit = 2 keeps any
        // later '=' inside the value.
        System.getProperty("launch.extras")?.split(',')?.filter { '=' in it }?.forEach {
            val (key, value) = it.split('=', limit = 2)
            intent.putExtra(key.trim(), value.trim())
        }
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // already made the FlutterEngine that the next line reads.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.callFromDart("${MainActivity.CHANNEL_PREFIX}/shortcuts", "markNavigationReady")
        shadowOf(Looper.getMainLooper()).idle()
        for ((channel, call) in messenger.sentToDart) println("Sent to Dart on $channel: ${call.method} ${call.arguments}")
        for (posted in activity.getSystemService(NotificationManager::class.java).activeNotifications) {
            val n = posted.notification
            println("Notification in ${n.channelId}: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} | actions ${n.actions?.map { it.title }}")
        }
    }
}
