/*
 * Renders the form for creating a market post inside a lazy list item: a photo preview with a pick
 * button, title, description and price fields, gov and category dropdowns, and a publish button.
 * Every field value and menu flag lives in a MutableState owned by the caller, so this function
 * only reads and writes them. The photo URL and busy flag come from vm. Publishing passes the
 * trimmed fields to vm.marketPost, whose callback clears the photo and calls onClose.
 */
package com.tormenix.iera

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * pick is only launched here, with an image MIME filter; its result is not read in this function.
 */
@Composable
private fun LazyItemScope.MarketPostItemContent(
    vm: AppVm,
    onClose: () -> Unit,
    pick: ManagedActivityResultLauncher<String, Uri?>,
    title: MutableState<String>,
    descr: MutableState<String>,
    price: MutableState<String>,
    gov: MutableState<String>,
    govMenu: MutableState<Boolean>,
    cat: MutableState<String>,
    catMenu: MutableState<Boolean>,
) {
        val marketPhotoUrl = vm.marketPhotoUrl
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no photo URL, an empty bordered 72dp box keeps the row the same size as the
            // preview.
            if (marketPhotoUrl != null) {
                AsyncImage(
                    model = mediaUrl(marketPhotoUrl),
                    contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)),
                )
            } else {
                Box(Modifier.size(72.dp).clip(RoundedCornerShape(10.dp))
                    .background(Th.panelLo).border(1.dp, Th.panelHi, RoundedCornerShape(10.dp)))
            }
            Spacer(Modifier.width(12.dp))
            MktSmallBtn(Str.t("market_add_photo"), true) { pick.launch("image/*") }
        }
        OutlinedTextField(title.value, { title.value = it }, label = { Text(Str.t("market_title")) },
            singleLine = true, colors = glassColors(), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        OutlinedTextField(descr.value, { descr.value = it }, label = { Text(Str.t("market_descr")) },
            minLines = 3, colors = glassColors(), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        // Only digits are kept, so typing "12.50" stores "1250" and the later toLongOrNull sees a
        // plain integer, or null when empty.
        OutlinedTextField(price.value, { price.value = it.filter { c -> c.isDigit() } },
            label = { Text(Str.t("market_price")) }, singleLine = true, colors = glassColors(),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            Box {
                // The chip shows the label for the stored gov key, or the "market_gov" prompt when
                // mktLabel returns blank. It is marked selected only once a value is set.
                MktChip(mktLabel(MktGovs, gov.value).ifBlank { Str.t("market_gov") }, gov.value.isNotBlank()) { govMenu.value = true }
                // Picking an item stores the pair's first element and closes the menu; dismissing
                // only closes it.
                DropdownMenu(expanded = govMenu.value, onDismissRequest = { govMenu.value = false }) {
                    MktGovs.forEach { g ->
                        DropdownMenuItem(text = { Text(Str.t(g.second)) }, onClick = { gov.value = g.first; govMenu.value = false })
                    }
                }
            }
            Box {
                // Same pattern as gov: stores the first element of the chosen MktCats pair.
                MktChip(mktLabel(MktCats, cat.value).ifBlank { Str.t("market_cat") }, cat.value.isNotBlank()) { catMenu.value = true }
                DropdownMenu(expanded = catMenu.value, onDismissRequest = { catMenu.value = false }) {
                    MktCats.forEach { c ->
                        DropdownMenuItem(text = { Text(Str.t(c.second)) }, onClick = { cat.value = c.first; catMenu.value = false })
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Enabled only when the trimmed title has at least 3 characters and no post is in flight;
        // marketBusy is also passed as the busy state.
        SolidAuthButton(Str.t("market_publish"), MktGreen, title.value.trim().length >= 3 && !vm.marketBusy, vm.marketBusy) {
            // The price is scaled by 100, so "25" becomes 2500; an empty price gives null.
            val c = price.value.toLongOrNull()?.let { it * 100 }
            // keep only the path after "/media/", without query
            val path = vm.marketPhotoUrl?.let { u ->
                val i = u.indexOf("/media/"); if (i >= 0) u.substring(i + 7).substringBefore("?") else null
            }
            vm.marketPost(title.value.trim(), descr.value.trim(), c, gov.value, cat.value, path) {
                // The photo is cleared before closing, so the preview does not carry over to the
                // next form.
                vm.marketPhotoUrl = null
                onClose()
            }
        }
        Spacer(Modifier.height(24.dp))
}
