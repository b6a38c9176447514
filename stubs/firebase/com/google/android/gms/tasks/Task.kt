// Stand-in for Firebase Cloud Messaging (Google Play services Tasks API, not served by Maven Central): a task
// that has already finished; only the members the app calls.
package com.google.android.gms.tasks

/** A finished task: [isSuccessful] tells whether [result] holds the value. */
class Task<T>(val isSuccessful: Boolean, val result: T?) {
    /** The task is already complete, so the listener runs at once. */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
