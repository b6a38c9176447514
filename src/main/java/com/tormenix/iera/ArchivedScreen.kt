package com.tormenix.iera

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Archived conversations: a tap opens one, a long press offers Unarchive. */
@Composable
fun ArchivedScreen(vm: AppVm) {
    LaunchedEffect(Unit) { vm.loadArchived() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.showArchived = false }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, Str.t("x_back"), tint = fg)
            }
            Text(Str.t("archived"), color = fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        val list = vm.archivedConvs.toList()
        if (list.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(Str.t("no_conversations_yet"), color = muted, fontSize = 15.sp)
        } else LazyColumn(Modifier.fillMaxSize()) {
            val key = ArchivedItemsKey({ (it as Conv).id }, list)
            items(list.size, { key(it) ?: it }, ArchivedItemsContentType(ArchivedItemsNullContentType(), list)) { i ->
                val c = list[i]
                val cMenu = remember { mutableStateOf(false) }
                ConvRow(vm, c, ArchivedOpenChatAction(vm, c), ArchivedMenuOpenAction(cMenu), cMenu.value, ArchivedMenuCloseAction(cMenu)) {
                    ArchivedConvMenuContent(vm, c, cMenu) { Text(Str.t("unarchive")) }.Content()
                }
            }
        }
    }
}
