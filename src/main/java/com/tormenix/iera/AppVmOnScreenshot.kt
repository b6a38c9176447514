/*
 * Sends a screenshot alert for an id; runCatching swallows every failure silently.
 */
package com.tormenix.iera

suspend fun appVmOnScreenshot(id: String) { runCatching { Api.screenshotAlert(id) } }
