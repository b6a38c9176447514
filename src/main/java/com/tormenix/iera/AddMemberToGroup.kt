/*
 * Adds user u to group cid through Api and throws ApiError "not_added" with a localized message if
 * the call returns false.
 */
package com.tormenix.iera

internal suspend fun addMemberToGroup(cid: String, u: User) {
    if (!Api.addGroupMember(cid, u.id)) throw ApiError("not_added", Str.t("could_not_add_already_a_member_or_their_priv"))
}
