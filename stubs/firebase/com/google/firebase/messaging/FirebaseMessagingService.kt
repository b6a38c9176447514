// Stand-in for Firebase Cloud Messaging (not served by Maven Central): the service base class the app extends.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    /** Called with a new push token. */
    open fun onNewToken(token: String) {}

    /** Called for each push message. */
    open fun onMessageReceived(msg: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
