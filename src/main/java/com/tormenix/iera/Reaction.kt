/*
 * Pairs a user id with the emoji that user reacted with.
 */
package com.tormenix.iera

data class Reaction(val userId: String, val emoji: String)
