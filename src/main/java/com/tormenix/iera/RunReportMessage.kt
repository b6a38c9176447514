/*
 * Reports a message and passes the result to done, false on any failure.
 */
package com.tormenix.iera

suspend fun AppVm.runReportMessage(id: String, reason: String, done: (Boolean) -> Unit) {
    runCatching { Api.report("message", id, reason) }
        .onSuccess { done(it) }
        .onFailure { done(false) }
}
