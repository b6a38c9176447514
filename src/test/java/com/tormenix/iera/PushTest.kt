/*
 * Builds `PushService` with Robolectric and calls its messaging callbacks directly. One test
 * checks that a new token is saved in prefs and registered with `ChatServer` for the signed-in
 * account. The other checks that the notification channels are created and how notification and
 * data pushes become notifications.
 */
package com.tormenix.iera

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.ChatServer

/** Push: a new token is saved and registered; a push becomes a notification on its channel that opens the app. */
class PushTest : Harness() {
    /**
     * `create()` runs the service's `onCreate` before the test calls it.
     */
    private fun service() = Robolectric.buildService(PushService::class.java).create().get()

    @Test fun newTokenSavedAndRegistered() {
        val me = peer("Pushed")
        // The saved session token tells the service which account to register the push token for.
        prefs.token = me.token
        val token = "tok-" + me.id
        service().onNewToken(token)
        assertEquals(token, prefs.fcmToken)
        // Registration happens asynchronously, so the test polls the server's token list instead
        // of checking it at once.
        waitUntil { token in ChatServer.pushTokens(me.id) }
    }

    @Test fun pushPostsNotificationOpeningTheApp() {
        val svc = service()
        val nm = shadowOf(svc.getSystemService(NotificationManager::class.java))
        svc.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("Pal", "hi", "messages_loud_novib")))
        // Handling the first message leaves exactly eight notification channels.
        assertEquals(8, nm.notificationChannels.size)
        val n = nm.allNotifications.single()
        assertEquals("messages_loud_novib", n.channelId)
        assertEquals("Pal", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Tapping the notification starts `MainActivity`.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // A data-only push with a foreign channel lands on the default one.
        svc.onMessageReceived(RemoteMessage(mapOf("title" to "Data", "body" to "b", "channel" to "promo")))
        // There are now two notifications, so `any` is used instead of `single`.
        assertTrue(nm.allNotifications.any {
            it.channelId == "messages_default" && it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == "Data"
        })
    }
}
