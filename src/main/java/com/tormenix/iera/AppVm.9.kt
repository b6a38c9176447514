package com.tormenix.iera

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppVm(application: Application) : AndroidViewModel(application) {

    /** Cached link-preview metadata keyed by url (null/absent = none). */
    val linkPrev: SnapshotStateMap<String, JSONObject?> = mutableStateMapOf()

    // -- media -------------------


    fun sendImage(uri: Uri, viewOnce: Boolean) {
        val cid = openConvId ?: return
        viewModelScope.launch {
            try { val bytes = withContext(Dispatchers.IO) { compress(uri) }
            val media = Api.upload(bytes, "image/jpeg")
            // Restore the conversation captured before suspending, since openConvId may have
            // changed during the upload.
            openConvId = cid
            sendMsg("image", null, media, 0, viewOnce) }
            catch (e: ApiError) { error = e.message } catch (e: Exception) { error = Str.t("could_not_read_that_image") }
        }
    }

    /** Downscale to ≤ maxDim px and return JPEG bytes for upload. */
    internal fun compress(uri: Uri, maxDim: Float = 1280f): ByteArray {
        val cr = getApplication<Application>().contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only dimensions and consumes the stream, so the pixels are decoded from
        // a reopened stream.
        cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Decode at a power-of-two subsample until the longest side is at most 2560, so large
        // photos are never loaded at full size. For example, a 6000 px side gives sample 4 and a
        // 1500 px decode.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2560) sample *= 2
        var bmp = cr.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })!!
        }
        val scale = maxDim / maxOf(bmp.width, bmp.height)
        if (scale < 1f) bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
        var q = 80; var out = ByteArrayOutputStream()
        while (true) {
            out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
            // Quality steps 80, 65, 50, 35, 20, stopping at the first result under 1.4 MB. Output
            // at 20 is returned even if still larger.
            if (out.size() < 1_400_000 || q <= 30) break; q -= 15
        }
        return out.toByteArray()
    }

    /** Fetch + cache a URL's preview metadata (once). */
    fun loadPreview(u: String) {
        if (u in linkPrev) return
        // A null entry still counts as present, so repeat calls skip the fetch while it is in
        // flight.
        linkPrev[u] = null  // placeholder, in flight
        viewModelScope.launch { fetchPreview(u) { linkPrev[u] = it } }
    }

    fun sendVideo(uri: Uri) {
        val cid = openConvId ?: return
        viewModelScope.launch {
            try {
                val cr = getApplication<Application>().contentResolver
                val bytes = withContext(Dispatchers.IO) { cr.openInputStream(uri)?.use { it.readBytes() } }
                    ?: throw ApiError("read", Str.t("could_not_read_that_video"))
                if (bytes.size > 25_000_000) {
                    error = Str.t("video_too_big_max_25_mb")
                    return@launch
                }
                val mr = MediaMetadataRetriever()
                // An unreadable duration sends 0 rather than failing the send.
                val dur = try {
                    mr.setDataSource(getApplication<Application>(), uri)
                    mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                } catch (e: Exception) {
                    0L
                } finally {
                    runCatching { mr.release() }
                }
                val type = cr.getType(uri) ?: "video/mp4"
                val media = Api.upload(bytes, type)
                openConvId = cid
                sendMsg("video", null, media, dur)
            } catch (e: ApiError) { error = e.message } catch (e: Exception) { error = Str.t("could_not_send_that_video") }
        }
    }
}
