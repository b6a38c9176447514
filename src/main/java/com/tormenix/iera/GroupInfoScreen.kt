package com.tormenix.iera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Details and members of the open group or channel; admins edit it, the owner sets admins. */
@Composable
fun GroupInfoScreen(vm: AppVm) {
    val cid = vm.openConvId ?: return
    LaunchedEffect(cid) { vm.loadGroup(cid) }
    val g = vm.openGroup ?: return
    val sel = remember { mutableStateOf<Member?>(null) }
    // Keyed by id: a reload of the same group keeps what is being typed.
    val name = remember(g.id) { mutableStateOf(g.name) }
    val desc = remember(g.id) { mutableStateOf(g.description ?: "") }
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ vm.showGroupInfo = false }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, Str.t("x_back"), tint = fg)
            }
            Text(Str.t("group_info"), color = fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(User(g.id, g.name, g.avatar), 64)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(g.name, color = fg, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                if (g.verified) Text(Str.t("verified"), color = accent, fontSize = 13.sp)
                if (g.isChannel) Text(Str.t("channel_meta", "handle" to (g.handle ?: ""),
                    "n" to g.memberCount.toString()), color = muted, fontSize = 13.sp)
            }
        }
        g.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = fg, fontSize = 14.sp) }
        vm.error?.let { Text(it, color = orange, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
        if (g.isAdmin) {
            Spacer(Modifier.height(12.dp))
            FormField(Str.t("group_name"), null) { PlainTextField(name.value, { name.value = it }, Str.t("group_name")) }
            Spacer(Modifier.height(8.dp))
            FormField(Str.t("description"), null) {
                PlainTextField(desc.value, { desc.value = it }, Str.t("description"), multiline = true)
            }
            Spacer(Modifier.height(10.dp))
            PrimaryPillButton(Str.t("save"), accent, name.value.isNotBlank()) {
                vm.groupAct { patchGroupInfo(cid, name, desc) }
            }
            if (!g.isChannel) Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(Str.t("only_admins_can_send_messages"), color = fg, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Switch(g.onlyAdmins, { v -> vm.groupAct { patchGroupFlag(cid, v) } })
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(Str.t("members_n", "n" to g.memberCount.toString()), color = muted, fontSize = 13.sp)
        if (g.isAdmin) TextButton({ picking = true }) { Text(Str.t("add_member"), color = accent) }
        vm.groupMembers.forEach { m ->
            val self = m.user.id == vm.me?.id
            // Admins act on others through the member dialog; nobody acts on themselves.
            Row(Modifier.fillMaxWidth().clickable(enabled = g.isAdmin && !self) { sel.value = m }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Avatar(m.user, 40)
                Spacer(Modifier.width(12.dp))
                Text(m.user.name + if (self) Str.t("you") else "", color = fg, fontSize = 15.sp, modifier = Modifier.weight(1f))
                if (m.role != "member") Text(m.role, color = muted, fontSize = 12.sp)
            }
        }
        TextButton({ vm.leaveGroup() }, Modifier.padding(vertical = 12.dp)) {
            Text(Str.t(if (g.isChannel) "unfollow_channel" else "leave_group"), color = MaterialTheme.colorScheme.error)
        }
    }
    sel.value?.let { m ->
        AlertDialog({ sel.value = null }, confirmButton = {},
            dismissButton = { TextButton({ sel.value = null }) { Text(Str.t("cancel")) } },
            title = { Text(m.user.name) }, text = { GroupInfoActions(g, m, vm, cid, sel) })
    }
    if (picking) {
        // Candidates are the peers of one-to-one chats who are not members yet.
        val cands = vm.convs.filter { it.group == null }.map { it.peer }
            .filter { p -> vm.groupMembers.none { it.user.id == p.id } }
        AlertDialog({ picking = false }, confirmButton = {},
            dismissButton = { TextButton({ picking = false }) { Text(Str.t("cancel")) } },
            title = { Text(Str.t("add_member")) },
            text = {
                Column(Modifier.background(panel)) {
                    if (cands.isEmpty()) Text(Str.t("no_matches"), color = muted)
                    cands.forEach { u ->
                        Row(Modifier.fillMaxWidth().clickable { picking = false; vm.groupAct { addMemberToGroup(cid, u) } }
                            .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(u, 36); Spacer(Modifier.width(10.dp)); Text(u.name, color = fg)
                        }
                    }
                }
            })
    }
}
