/*
 * Wraps the captured chat screen state in a function object, so the lazy list builder can be
 * handed around and invoked later with a LazyListScope.
 */
package com.tormenix.iera

import androidx.compose.foundation.lazy.LazyListScope

// Content of the chat message list, handed the captured screen state
class ChatListContent(
    private val msgs: List<Msg>,
    private val hasOlder: Boolean,
    private val vm: AppVm,
    private val me: String,
    private val lastMine: Msg?,
    private val peerRead: Long
) : Function1<LazyListScope, Unit> {
  /**
   * Every captured field and the given scope are forwarded unchanged to chatList.
   */
  override fun invoke(scope: LazyListScope): Unit = chatList(
      msgs = msgs,
      hasOlder = hasOlder,
      vm = vm,
      me = me,
      lastMine = lastMine,
      peerRead = peerRead,
      scope = scope)
}
