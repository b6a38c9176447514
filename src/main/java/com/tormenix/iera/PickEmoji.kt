package com.tormenix.iera

import androidx.compose.runtime.MutableState

/** Pick the emoji's base character. */
private class PickEmoji(
    private val e: Emoji, private val prefs: Prefs,
    private val onPick: (String) -> Unit, private val recents: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Always picks the base character, never a tone variant.
        pickEmoji(prefs, onPick, recents, e.char)
    }
}

/** Records [v] as the latest recent emoji, refreshes the shown recents and hands [v] on. */
internal fun pickEmoji(prefs: Prefs, onPick: (String) -> Unit, recents: MutableState<List<String>>, v: String) {
    prefs.addRecent(v); recents.value = prefs.loadRecents()
    onPick(v)
}
