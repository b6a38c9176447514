package com.tormenix.iera

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Suspend loader that loads the emoji list from [EmojiData]. */
private class EmojiLoader(private val ctx: Context) : suspend (CoroutineScope) -> List<Emoji> {
    /**
     * Ignores the scope; the result depends only on the context.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Emoji> = EmojiData.load(ctx)
}
