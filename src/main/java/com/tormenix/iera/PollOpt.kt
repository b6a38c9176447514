/*
 * Holds one poll option's text and the count recorded for it.
 */
package com.tormenix.iera

data class PollOpt(val text: String, val count: Int)
