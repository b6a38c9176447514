/*
 * Receives push tokens and push messages and turns each message into a system notification that
 * opens MainActivity. A new token is saved in Prefs and, when a sign-in token is present,
 * registered with Api on a background coroutine. Incoming messages pick a title, body and channel
 * id from the notification payload or data map, and ensureNotifChannels creates the eight message
 * channels before anything is posted.
 */
package com.tormenix.iera

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Receives FCM tokens and messages. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val prefs = Prefs(applicationContext)
        // Saved even when signed out, so the value is kept in Prefs whether or not registration
        // runs below.
        prefs.fcmToken = token
        // register with the API if we're already signed in
        if (prefs.token != null) {
            Api.token = prefs.token
            // Runs off the main thread; any exception is swallowed, so a failed registration is
            // not retried here.
            CoroutineScope(Dispatchers.IO).launch {
                try { Api.registerPushToken(token, "fcm", null) } catch (_: Exception) {}
            }
        }
    }

    @Suppress("MissingPermission")
    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        val notif = msg.notification
        // Notification payload wins, then the data map, then a fixed title; the body falls back to
        // an empty string the same way.
        val title = notif?.title ?: msg.data["title"] ?: "EraHub"
        val body = notif?.body ?: msg.data["body"] ?: ""
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Called on every message, so the channel ids built by ensureNotifChannels exist before
        // the notification is posted.
        ensureNotifChannels(this)
        // Only ids starting with "messages_" are kept; for example "promo" becomes
        // "messages_default", while "messages_loud_novib" passes through unchanged.
        val ch = (notif?.channelId ?: msg.data["channel"] ?: "messages_default").let {
            if (it.startsWith("messages_")) it else "messages_default"
        }
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With request code 0 and FLAG_UPDATE_CURRENT, all these notifications share one
        // PendingIntent that each new message updates; FLAG_IMMUTABLE is required on Android 12
        // and later.
        val pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, ch)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title).setContentText(body)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pi)
            .build()
        // The id is the clock in milliseconds modulo 100000, giving 0..99999; for example
        // 1700000123456 gives 23456, and a later message landing on the same id replaces the
        // earlier notification.
        nm.notify((System.currentTimeMillis() % 100000).toInt(), n)
    }
}

/** Create the message channels with different importance/sound/vibration.  A channel's sound
 *  and importance are fixed once created, so each option below is a separate channel id. */
fun ensureNotifChannels(ctx: Context) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // soundKey -> importance
    val defs = listOf("default" to NotificationManager.IMPORTANCE_HIGH,
                      "soft" to NotificationManager.IMPORTANCE_DEFAULT,
                      "loud" to NotificationManager.IMPORTANCE_HIGH,
                      "silent" to NotificationManager.IMPORTANCE_LOW)
    for ((key, importance) in defs) {
        // Each sound key yields two ids, such as messages_soft and messages_soft_novib, for eight
        // channels in all; only "silent" gets no sound.
        makeChannel(nm, "messages_$key", Str.t("notif_channel_messages", "name" to key), importance, sound = key != "silent", vibrate = true)
        makeChannel(nm, "messages_${key}_novib", Str.t("notif_channel_messages_novib", "name" to key), importance, sound = key != "silent", vibrate = false)
    }
}

private fun makeChannel(nm: NotificationManager, id: String, name: String, importance: Int, sound: Boolean, vibrate: Boolean) {
    val ch = NotificationChannel(id, name, importance)
    if (sound) {
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
    } else {
        // Clearing the sound explicitly matters because a new NotificationChannel otherwise plays
        // the default notification sound.
        ch.setSound(null, null)
    }
    ch.enableVibration(vibrate)
    nm.createNotificationChannel(ch)
}
