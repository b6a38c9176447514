/*
 * Holds a message body with its id and a sendAt time as a Long.
 */
package com.tormenix.iera

data class SchedMsg(val id: String, val body: String, val sendAt: Long)
