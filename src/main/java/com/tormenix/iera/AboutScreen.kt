package com.tormenix.iera

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's version and a word about its developer. */
@Composable
fun AboutScreen(vm: AppVm) {
    val ctx = LocalContext.current
    val doodle = remember { BitmapFactory.decodeStream(ctx.resources.openRawResource(R.raw.about_doodle))?.asImageBitmap() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ vm.showAbout = false }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, Str.t("x_back"), tint = fg) }
            Text(Str.t("about"), color = fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        doodle?.let { Image(it, null, Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(16.dp))) }
        Spacer(Modifier.height(16.dp))
        Image(painterResource(R.drawable.logo_bubble), Str.t("iera_illustration"), Modifier.size(72.dp))
        Text("iEra", color = fg, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(Str.t("private_messages_midnight_style"), color = muted, fontSize = 14.sp)
        Text(Str.t("version_n", "version" to BuildConfig.VERSION_NAME), color = muted, fontSize = 13.sp)
        Spacer(Modifier.height(20.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(panelLo).padding(16.dp)) {
            Text(Str.t("dev_about_title"), color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(Str.t("dev_bio"), color = fg, fontSize = 14.sp)
        }
        Spacer(Modifier.height(20.dp))
        Text(Str.t("sami_noor"), color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(20.dp))
    }
}
