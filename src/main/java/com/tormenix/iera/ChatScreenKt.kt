package com.tormenix.iera

import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun chatScreenLambda3(state: MutableState<String>): String = state.value
private fun chatScreenLambda6(state: MutableState<Boolean>): Boolean = state.value
private fun chatScreenLambda7(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda10(state: MutableState<Int>, value: Int) { state.value = value }
private fun chatScreenLambda9(state: MutableState<Int>): Int = state.value

private fun chatScreenLambda15(state: MutableState<Uri?>): Uri? = state.value

private fun chatScreenLambda18(state: MutableState<Msg?>): Msg? = state.value
private fun chatScreenLambda23(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda24(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda26(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda27(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda29(state: MutableState<Boolean>): Boolean = state.value
fun chatScreenLambda30(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda32(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda33(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda47(state: MutableState<String?>): String? = state.value

private fun chatScreenLambda51(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda52(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun chatScreenLambda64(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda65(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda149Lambda146Lambda73(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda149Lambda146Lambda74(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda149Lambda146Lambda76(state: MutableState<Int>): Int = state.value

private fun chatScreenLambda149Lambda146Lambda77(state: MutableState<Int>, value: Int) { state.value = value }

private fun chatScreenLambda149Lambda146Lambda98(state: MutableState<String>): String = state.value
// Toggles the in-chat search; closing it clears the query and its hits.
private fun chatScreenLambda149Lambda146Lambda91Lambda86Lambda81Lambda80(vm: AppVm, localSearchOpen: MutableState<Boolean>): Unit = run { chatScreenLambda149Lambda146Lambda74(localSearchOpen,!chatScreenLambda149Lambda146Lambda73(localSearchOpen)); if (!chatScreenLambda149Lambda146Lambda73(localSearchOpen)) { vm.chatSearch =null;vm.chatSearchHits=emptyList() } }
// Moves the search cursor to the previous hit and scrolls the conversation to it.
private fun chatScreenLambda149Lambda146Lambda110Lambda105Lambda104(conv: List<Msg>, cursor: MutableState<Int>, hits: List<Msg>, scope: CoroutineScope, listState: LazyListState): Unit = run { if (chatScreenLambda149Lambda146Lambda76(cursor) > 0) chatScreenLambda149Lambda146Lambda77(cursor,chatScreenLambda149Lambda146Lambda76(cursor)-1); val hitIdx=conv.indexOfFirst{it.id==hits[chatScreenLambda149Lambda146Lambda76(cursor)].id}; if (hitIdx>=0) scope.launch{listState.animateScrollToItem(hitIdx)} }
// Moves the search cursor to the next hit and scrolls the conversation to it.
private fun chatScreenLambda149Lambda146Lambda110Lambda109Lambda108(hits: List<Msg>, conv: List<Msg>, cursor: MutableState<Int>, scope: CoroutineScope, listState: LazyListState): Unit = run { if (chatScreenLambda149Lambda146Lambda76(cursor) < hits.size-1) chatScreenLambda149Lambda146Lambda77(cursor,chatScreenLambda149Lambda146Lambda76(cursor)+1); val hitIdx=conv.indexOfFirst{it.id==hits[chatScreenLambda149Lambda146Lambda76(cursor)].id}; if (hitIdx>=0) scope.launch{listState.animateScrollToItem(hitIdx)} }
/**
 * A new query always resets the cursor to the first hit before searching. For example, a cursor
 * left at 3 from an earlier search becomes 0, so it can never point past a shorter hit list.
 */
private fun chatScreenLambda149Lambda146Lambda110Lambda101Lambda100(vm: AppVm, query: MutableState<String>, cursor: MutableState<Int>, it: String): Unit = run { chatScreenLambda149Lambda146Lambda99(query,it); chatScreenLambda149Lambda146Lambda77(cursor,0); vm.runChatSearch(it) }

private fun chatScreenLambda149Lambda146Lambda117Lambda116(conv: List<Msg>, canLoadMore: Boolean, loadBeforeMs: Long, cursorMs: Long, hitMsg: Msg?, vm: AppVm, convKey: String, scope: CoroutineScope, listState: LazyListState, hitCursor: MutableState<Int>, lazyColumn: LazyListScope): Unit = with(lazyColumn) {
                    item { Spacer(Modifier.height(8.dp)) }
                    // Keying by id keeps each row's state attached to its message when older
                    // messages are prepended or new ones arrive. Compose rejects duplicate keys,
                    // so two messages sharing an id would fail here.
                    items(conv, key = { it.id }) { m ->
                        if (m.grp == "SYS") {
                            SystemRow(systemText(m.sys, vm.myName), muted())
                        } else {
                            // Hidden messages are still emitted as bubbles so the list indices
                            // used for search scrolling stay aligned with conv.
                            val hidden = vm.deletedConv(convKey).contains(m.id)
                            // A message counts as edited if it carries the flag itself or has a
                            // local edit recorded for this conversation. When only the flag is
                            // set, the bubble still shows m.text.
                            val e = m.edited || vm.editedConv(convKey).containsKey(m.id)
                            val reactions = vm.reactsConv(convKey)[m.id].orEmpty()
                            // The media retry action is offered only while the message id is still
                            // listed in pendingMedia; otherwise null hides it.
                            val mediaRetry = m.id in vm.pendingMedia
                            MessageBubble(
                                m = m, dark = vm.dark, isSelf = m.from == vm.myName,
                                hidden = hidden, edited = e,
                                editedText = vm.editedConv(convKey)[m.id] ?: m.text,
                                reactions = reactions, myName = vm.myName,
                                onReact = { emoji -> vm.react(m.id, emoji) },
                                onReply = replyAction@{ vm.replyTo = it; vm.editing = null },
                                retry = retryAction@{ vm.retrySend(m) },
                                onRetryMedia = if (mediaRetry) {{ vm.retryMediaSend(m) }} else null,
                                hidePreview = vm.privacy.hidePreviews,
                                onDelete = if (m.from == vm.myName) { { vm.deleteForMe(m) } } else null,
                                onOpenThread = { openThread(vm, it, convKey) },
                                preferred = vm.preferredIdTxn(),
                            )
                        }
                    }
                    // The extra spacer appears only while older history can still be fetched, so
                    // the list's end grows by one item in that state.
                    if (canLoadMore) {
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                    item { Spacer(Modifier.height(8.dp)) }
                }

/**
 * Clearing the field to empty does not count as typing, so no typing signal is sent for it.
 */
private fun chatScreenLambda149Lambda146Lambda138Lambda134Lambda128Lambda127Lambda126(vm: AppVm, localInput: MutableState<String>, it: String) {chatScreenLambda4(localInput, it);if(it.isNotEmpty())vm.onTyping()}
/**
 * The text is read before the field is cleared; swapping these steps would send an empty string.
 */
private fun chatScreenLambda149Lambda146Lambda138Lambda136Lambda135(vm: AppVm, localInput: MutableState<String>) {vm.sendText(chatScreenLambda3(localInput));chatScreenLambda4(localInput,"")}
private fun chatScreenLambda149Lambda146Lambda145Lambda142Lambda141Lambda140Lambda139(i: Int, pendingLen: MutableState<Int>) {chatScreenLambda10(pendingLen,i)}
/**
 * Inserted text is appended to the end of the current input rather than at the caret, and it
 * always signals typing.
 */
private fun chatScreenLambda149Lambda146Lambda145Lambda144Lambda143(vm: AppVm, localInput: MutableState<String>, it: String) {chatScreenLambda4(localInput, chatScreenLambda3(localInput) + it); vm.onTyping()}
