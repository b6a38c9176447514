// Stand-in for Firebase Cloud Messaging (not served by Maven Central): hands out one random token per process;
// no messages are delivered, as there is no push service behind it.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    /** The device's push token, delivered successfully. */
    val token: Task<String> get() = Task(true, TOKEN)

    companion object {
        private val TOKEN: String = ByteArray(24).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
