/*
 * Sends a message and puts the server's copy in place of the temporary entry in vm.chats. It then
 * saves the outbox and refreshes.
 */
package com.tormenix.iera

class AppVmSendMsg(
    private val cid: String,
    private val type: String,
    private val body: String?,
    private val media: String?,
    private val dur: Long,
    private val reply: String?,
    private val tmp: String,
    private val viewOnce: Boolean,
    private val vm: AppVm,
) {
    suspend operator fun invoke() {
        try {
            val m = Api.send(cid, type, body, media, dur, reply, tmp, viewOnce = viewOnce)
            // Removing both tmp and m.id keeps one copy of the message, even if the server id is
            // already listed.
            vm.chats[cid] = (vm.chats[cid] ?: emptyList())
                .filter { it.id != tmp && it.id != m.id } + m
            vm.chats[cid] = vm.chats[cid]!!.sortedBy { it.createdAt }
            vm.saveOutbox()
            vm.refresh()
        } catch (e: ApiError) {
            // The outbox is saved even when ApiError is thrown.
            vm.saveOutbox()
            vm.error = Str.t("no_connection_message_will_send_when_back_on")
        }
    }
}
