package com.tormenix.iera

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager

val linkRe = Regex("https?://\\S+")

// Parses a comma-separated waveform; fewer than 8 samples counts as no waveform.
fun parseWave(body: String?): List<Int>? {
  // Entries that aren't integers are dropped rather than rejecting the whole body, so "1,x,3"
  // yields [1,3].
  val list = body?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: return null
  return if (list.size >= 8) list else null
}

fun firstLink(body: String?): String? {
  val m = body?.let { linkRe.find(it) } ?: return null
  return m.value.trimEnd('.', ',', '!', '?', ')', ']', ';', ':')
}

fun openMedia(vm: AppVm, url: String, mime: String?) {
  runCatching {
    val i = Intent(Intent.ACTION_VIEW)
    if (mime != null) i.setDataAndType(android.net.Uri.parse(url), mime) else i.data = android.net.Uri.parse(url)
    // Needed because this starts from the application context, not an activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    vm.getApplication<Application>().startActivity(i)
  }.onFailure { vm.setError(Str.t("no_app_on_this_phone_can_open_that")) }
}

// Opens "lat,lon" in a maps app via a geo: intent; if none handles it, opens OpenStreetMap
// in the browser instead.
fun openMap(vm: AppVm, ll: String) {
  val parts = ll.split(",")
  // Input without exactly one comma is ignored silently.
  if (parts.size != 2) return
  val lat = parts[0].trim(); val lon = parts[1].trim()
  val app = vm.getApplication<Application>()
  runCatching {
    val i = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:$lat,$lon?q=$lat,$lon"))
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    app.startActivity(i)
  }.onFailure {
    // If the browser fallback also fails, nothing is reported.
    runCatching {
      val web = Intent(Intent.ACTION_VIEW,
          android.net.Uri.parse("https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=16/$lat/$lon"))
      web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      app.startActivity(web)
    }
  }
}

// Sends the first last-known fix found among the enabled location providers.
@Suppress("MissingPermission")
fun sendMyLocation(vm: AppVm) {
  val app = vm.getApplication<Application>()
  try {
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val fix = lm.getProviders(true)
      .firstNotNullOfOrNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
    if (fix != null) vm.sendLocation(fix.latitude, fix.longitude)
    else vm.setError(Str.t("could_not_get_your_location_turn_on_location"))
  } catch (e: SecurityException) {
    vm.setError(Str.t("location_permission_needed_to_share_your_loc"))
  }
}

fun copyText(vm: AppVm, t: String) {
  val cm = vm.getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  cm.setPrimaryClip(ClipData.newPlainText("EraHub", t))
}
