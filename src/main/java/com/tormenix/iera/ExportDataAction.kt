package com.tormenix.iera

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch my exported data and save it as a JSON file. On Android 10+ it goes to
 *  the public Downloads folder through MediaStore; older builds fall back to the
 *  app-specific external dir. */
suspend fun exportDataAction(ctx: Context, vm: AppVm) {
    try {
        val s = Api.exportData()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "iera-my-data.json")
                put(MediaStore.Downloads.MIME_TYPE, "application/json")
            }
            // A null insert result makes !! throw, which the catch below reports as a download
            // failure.
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)!!
            // Only the byte write runs on the IO dispatcher; the insert stays on the calling
            // dispatcher.
            withContext(Dispatchers.IO) {
                ctx.contentResolver.openOutputStream(uri)!!
                    .use { it.write(s.toByteArray()) }
            }
        } else {
            // Builds before Q write to the app-specific external dir instead of Downloads.
            withContext(Dispatchers.IO) {
                File(ctx.getExternalFilesDir(null), "iera-my-data.json")
                    .writeText(s)
            }
        }
        vm.error = null; vm.notice = Str.t("saved_to_your_downloads_folder_as_iera_my_da")
    } catch (e: Exception) {
        vm.error = Str.t("could_not_download_your_data")
    }
}
