/*
 * Sends the selected option indices as a vote and stores the returned poll on the message.
 */
package com.tormenix.iera

internal suspend fun AppVm.runVotePoll(m: Msg, sel: List<Int>) {
    try {
        val p = Api.vote(m.id, sel)
        mapMsg(m.convId, m.id) { it.copy(poll = p) }
    } catch (e: ApiError) { error = e.message ?: Str.t("could_not_vote") }
}
