/*
 * Sends a poll, hands the returned message to the view model, plays the send sound and refreshes.
 */
package com.tormenix.iera

/** Build and send a poll. */
suspend fun createPollAction(
    cid: String,
    q: String,
    opts: List<String>,
    multi: Boolean,
    vm: AppVm,
) {
    try {
        val msg = Api.sendPoll(cid, q, opts, multi)
        vm.put(msg)
        vm.play(vm.sendSnd)
        vm.refresh()
    } catch (e: ApiError) {
        // A null error message falls back to the localized text.
        vm.error = e.message ?: Str.t("could_not_send_the_poll")
    }
}
