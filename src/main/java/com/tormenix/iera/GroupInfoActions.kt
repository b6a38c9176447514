/*
 * Stacks one or two text buttons for a selected member, each of which nulls the shared selection
 * and then passes a group API call for that member to the view model's groupAct.
 */
package com.tormenix.iera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/** The role-change and remove-member actions for a group member.
 *  The role action exists only for owners, and both actions clear [sel] first. */
@Composable
internal fun GroupInfoActions(
    group: Group,
    member: Member,
    vm: AppVm,
    cid: String,
    sel: MutableState<Member?>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The role is compared as an exact string, so any viewer whose role is not exactly "owner"
        // sees only the remove button.
        if (group.myRole == "owner") {
            // adm inverts the member's current state: a member whose role is "admin" gets false
            // (demote), and any other role gets true (promote).
            TextButton(onClick = {
                val adm = member.role != "admin"
                sel.value = null
                vm.groupAct { Api.setGroupAdmin(cid, member.user.id, adm) }
            }) { Text(if (member.role == "admin") Str.t("remove_admin") else Str.t("make_admin")) }
        }
        // This button is shown regardless of the viewer's role, and its label uses the theme's
        // error colour.
        TextButton(onClick = {
            sel.value = null
            vm.groupAct { Api.removeGroupMember(cid, member.user.id) }
        }) { Text(Str.t("remove"), color = MaterialTheme.colorScheme.error) }
    }
}
