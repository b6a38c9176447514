package com.tormenix.iera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tab 1: public channels to browse, search and follow, and the way into the Market. */
@Composable
fun DiscoverScreen(vm: AppVm) {
    var q by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.loadDiscover("") }
    Column(Modifier.fillMaxSize()) {
        Text(Str.t("discover"), color = fg, fontSize = 26.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
        IosSearchField(q, { q = it }, Str.t("search_channels"), { vm.loadDiscover(q.trim()) })
        Row(Modifier.fillMaxWidth().padding(16.dp, 10.dp).clip(RoundedCornerShape(14.dp)).background(panelLo)
            .clickable { vm.showMarket = true }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(Str.t("market"), color = MktGreen, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(Str.t("discover_channels"), color = muted, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        vm.error?.let { Text(it, color = orange, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        if (vm.discoverList.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Str.t("no_channels_found"), color = muted, fontSize = 15.sp)
            }
        } else LazyColumn(Modifier.fillMaxSize()) {
            items(vm.discoverList, key = { it.id }) { ch ->
                // A row tap follows and opens the channel; the button only toggles following.
                Row(Modifier.fillMaxWidth().clickable(onClick = DiscoverFollowAction(vm, ch)).padding(16.dp, 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(User(ch.id, ch.name, ch.avatar), 46)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(ch.name + if (ch.verified) " ✓" else "", color = fg, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(Str.t("x_channel_row", "handle" to ch.handle, "n" to ch.followers.toString(),
                            "desc" to (ch.description ?: "")), color = muted, fontSize = 12.5.sp,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(Str.t(if (ch.following) "following" else "follow"),
                        color = if (ch.following) muted else accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(panelHi)
                            .clickable(onClick = DiscoverChannelAction(vm, ch)).padding(12.dp, 6.dp))
                }
            }
        }
    }
}
