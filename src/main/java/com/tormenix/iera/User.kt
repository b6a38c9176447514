package com.tormenix.iera

/**
 * Immutable profile record; only id, name and avatar must be passed, and lang defaults to "en".
 */
data class User(val id: String, val name: String, val avatar: String?, val hasPassword: Boolean = true, val badge: String? = null, val username: String? = null, val bio: String? = null, val links: Map<String, String> = emptyMap(), val lang: String = "en")
