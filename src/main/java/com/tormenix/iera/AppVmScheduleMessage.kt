/*
 * Schedules a message for time at, then calls done with whether the request threw.
 */
package com.tormenix.iera

class AppVmScheduleMessage(
    private val cid: String,
    private val body: String,
    private val at: Long,
    private val done: (Boolean) -> Unit,
) {
    suspend operator fun invoke() {
        val r = runCatching { Api.scheduleMessage(cid, body, at) }
        // Only one of these two branches runs, so done is called once.
        if (r.isSuccess) done(true)
        if (r.isFailure) done(false)
    }
}
