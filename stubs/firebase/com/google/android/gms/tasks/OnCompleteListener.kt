// Stand-in for Firebase Cloud Messaging (Google Play services Tasks API, not served by Maven Central).
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
