/*
 * Reads the current values of both states once, then sends them as the name and description to
 * Api.patchGroup for group cid.
 */
package com.tormenix.iera

import androidx.compose.runtime.MutableState

internal suspend fun patchGroupInfo(cid: String, nameDelegate: MutableState<String>, descDelegate: MutableState<String>) {
    val name = nameDelegate.value
    val desc = descDelegate.value
    Api.patchGroup(cid, name, desc)
}
