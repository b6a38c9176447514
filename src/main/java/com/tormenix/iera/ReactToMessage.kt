package com.tormenix.iera

suspend fun reactToMessage(msg: Msg, emoji: String?) {
    // Every failure is swallowed, and the caller gets no signal.
    runCatching { Api.react(msg.id, emoji) }
}

/** The message with my reaction set to emoji; each user keeps at most one, and null removes it. */
fun applyReaction(emoji: String?, vm: AppVm, m: Msg): Msg {
    val uid = vm.me?.id ?: return m
    return m.copy(reactions = m.reactions.filter { it.userId != uid } + listOfNotNull(emoji?.let { Reaction(uid, it) }))
}
