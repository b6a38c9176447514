// Stand-in for Firebase Cloud Messaging (not served by Maven Central): one push message.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String> = emptyMap(), val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?, val channelId: String?)
}
