/*
 * Describes a group or channel for the current user, deriving channel status, admin rights and
 * read-only state from kind, myRole and onlyAdmins.
 */
package com.tormenix.iera

/** A group or channel as seen by the current user. */
data class Group(
    val id: String, val name: String, val description: String?,
    val avatar: String?, val onlyAdmins: Boolean, val memberCount: Int, val myRole: String?,
    val kind: String = "group",
    val handle: String? = null, val featured: Boolean = false, val verified: Boolean = false,
) {
    val isChannel: Boolean get() = kind == "channel"
    /**
     * Owners and admins keep posting rights even when onlyAdmins is set.
     */
    val readOnly: Boolean get() = onlyAdmins && !isAdmin
    val isAdmin: Boolean get() = myRole == "owner" || myRole == "admin"
}
