package com.tormenix.iera

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Shared UI kit: the small pieces that several screens draw the same way.

/**
 * The user's photo, or the first letter of the name on the accent colour while there is none (or
 * it fails to load). The "squircle" icon style rounds the corners instead of a circle.
 */
@Composable
fun Avatar(u: User, size: Int) {
    val shape = if (Th.icon == "squircle") RoundedCornerShape(30) else CircleShape
    Box(Modifier.size(size.dp).clip(shape).background(accent), contentAlignment = Alignment.Center) {
        Text(u.name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size * 0.4f).sp)
        if (u.avatar != null) AsyncImage(model = mediaUrl(u.avatar), contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** Rounded search bar with a magnifier; the keyboard's search key calls onSearch. */
@Composable
fun IosSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String, onSearch: () -> Unit) {
    BasicTextField(
        value = value, onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        textStyle = TextStyle(color = fg, fontSize = 15.sp),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        cursorBrush = SolidColor(accent),
        decorationBox = { field ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(panelHi)
                .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = muted)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) Text(placeholder, color = muted, fontSize = 15.sp)
                    field()
                }
            }
        },
    )
}

/**
 * An optional muted label above a rounded box that holds the input. hint is not drawn: it only
 * describes the box to accessibility services.
 */
@Composable
fun FormField(label: String?, hint: String?, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        if (label != null) Text(label, color = muted, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(panelLo)
            .border(1.dp, panelHi, RoundedCornerShape(14.dp))
            .then(if (hint != null) Modifier.semantics { contentDescription = hint } else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp)) { content() }
    }
}

/**
 * A bare text field for use inside FormField. numeric keeps digits only; password masks the text.
 * The placeholder shows while the value is empty.
 */
@Composable
fun PlainTextField(value: String, onValueChange: (String) -> Unit, placeholder: String,
                   numeric: Boolean = false, multiline: Boolean = false, modifier: Modifier = Modifier,
                   password: Boolean = false) {
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(if (numeric) it.filter(Char::isDigit) else it) },
        modifier = modifier,
        textStyle = TextStyle(color = fg, fontSize = 15.sp),
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        keyboardOptions = KeyboardOptions(keyboardType = when {
            numeric && password -> KeyboardType.NumberPassword
            numeric -> KeyboardType.Number
            password -> KeyboardType.Password
            else -> KeyboardType.Text
        }),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(accent),
        decorationBox = { field ->
            Box {
                if (value.isEmpty() && placeholder.isNotEmpty()) Text(placeholder, color = muted, fontSize = 15.sp)
                field()
            }
        },
    )
}

/** Full-width pill in the given colour; a spinner replaces the label while busy. */
@Composable
fun SolidAuthButton(text: String, color: Color, enabled: Boolean, busy: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(999.dp))
            .background(if (enabled) color else color.copy(alpha = 0.35f))
            .clickable(enabled = enabled && !busy, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, color = if (enabled) Color.White else Color.White.copy(alpha = 0.7f),
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The main action of a form: a SolidAuthButton that is never busy. */
@Composable
fun PrimaryPillButton(text: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) =
    SolidAuthButton(text, color, enabled, false, onClick)

/** Outlined text field colours that follow the theme. */
@Composable
fun glassColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = fg, unfocusedTextColor = fg,
    focusedContainerColor = panelLo, unfocusedContainerColor = panelLo,
    focusedBorderColor = accent, unfocusedBorderColor = panelHi,
    focusedLabelColor = accent, unfocusedLabelColor = muted,
    cursorColor = accent,
)

fun timeStr(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/** Chat-list date: the time today, the weekday within a week, else day and month (and year when it differs). */
fun listTime(ms: Long): String {
    val now = Calendar.getInstance()
    val at = Calendar.getInstance().apply { timeInMillis = ms }
    val sameYear = now.get(Calendar.YEAR) == at.get(Calendar.YEAR)
    val pattern = when {
        sameYear && now.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR) -> return timeStr(ms)
        now.timeInMillis - ms < 7 * 86_400_000L -> "EEE"
        sameYear -> "d MMM"
        else -> "d MMM yyyy"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
}

/** One-line summary of a message, with "You: " in front when me sent it. */
fun preview(m: Msg, me: String?): String = (if (m.senderId == me) Str.t("you_2") else "") + when {
    m.deleted -> Str.t("message_deleted")
    m.type == "image" -> Str.t("photo")
    m.type == "video" -> Str.t("video_2")
    m.type == "voice" -> Str.t("voice_message")
    m.type == "file" -> Str.t("file") + " " + m.body.orEmpty()
    m.type == "location" -> Str.t("location_2")
    m.type == "poll" -> Str.t("poll_2") + (m.poll?.question ?: m.body.orEmpty())
    m.type == "sticker" -> Str.t("x_sticker")
    else -> m.body.orEmpty()
}

/** The quick reactions offered in the message menu. */
fun getEmojis(): List<String> = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

fun scheduleAt(now: Long, hours: Long): Long = now + hours * 3_600_000L
