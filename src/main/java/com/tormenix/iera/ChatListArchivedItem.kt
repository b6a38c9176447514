/*
 * Draws the chat-list row that opens the archived view, with a muted archive icon, a localized
 * label and the number of archived conversations.
 */
package com.tormenix.iera

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ChatListArchivedItem(vm: AppVm) {
    // A click anywhere on the full-width row only sets vm.showArchived, so showing the archived
    // list relies on AppVm reacting to that flag.
    Row(Modifier.fillMaxWidth().clickable { vm.showArchived = true }.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Archive, Str.t("archived"), Modifier.size(18.dp), tint = muted)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the label take the free width, which pushes the count to the row's right
        // edge.
        Text(Str.t("archived"), Modifier.weight(1f), color = muted, fontSize = 15.sp)
        // Shows the current size of vm.archivedConvs; for example, three archived conversations
        // show as "3".
        Text("${vm.archivedConvs.size}", color = muted, fontSize = 13.sp)
    }
}
