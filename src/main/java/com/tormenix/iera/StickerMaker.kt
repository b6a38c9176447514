package com.tormenix.iera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Turns a picked image/video into a WebP/GIF sticker file. */
object StickerMaker {

    private fun centerSquare(src: Bitmap, size: Int): Bitmap {
        val s = minOf(src.width, src.height)
        // Offsets centre the square crop; 1920×1080 gives s=1080 and x offset 420.
        val cropped = Bitmap.createBitmap(src, (src.width - s) / 2, (src.height - s) / 2, s, s)
        return Bitmap.createScaledBitmap(cropped, size, size, true)
    }

    /**
     * Encodes up to the first 3 seconds of a video as a square GIF, trying
     * smaller sizes and frame rates until it fits in 400 000 bytes.
     * Returns null if no attempt is small enough.
     */
    @Throws(IOException::class)
    fun videoToGif(ctx: Context, uri: Uri): ByteArray? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(ctx, uri)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Missing or unreadable duration becomes 0, then 500 ms; 10 s clips cap at 3000 ms.
            val clipMs = minOf(durationMs.coerceAtLeast(500L), 3000L)
            // (side in px, frames per second), from best to smallest
            for ((size, fps) in listOf(208 to 8, 176 to 8, 144 to 6, 112 to 5)) {
                // 3000 ms at 8 fps gives 24 frames; 500 ms at 5 fps gives 2, raised to 3.
                val frameCount = (clipMs / 1000.0 * fps).toInt().coerceAtLeast(3)
                // Integer division: 8 fps gives 12, 6 fps gives 16.
                val encoder = GifEncoder(size, size, 100 / fps)
                for (i in 0 until frameCount) {
                    // Timestamp is in microseconds, so frame i sits at i/fps seconds.
                    val frame = retriever.getFrameAtTime(i * 1_000_000L / fps, MediaMetadataRetriever.OPTION_CLOSEST)
                    // Unreadable frames are skipped, so an attempt may hold fewer frames.
                    if (frame != null) {
                        encoder.addFrame(centerSquare(frame, size))
                    }
                }
                val bytes = encoder.finish()
                if (bytes.size <= STICKER_MAX_BYTES) return bytes
            }
            return null
        } finally {
            // Release errors are swallowed so they never replace the result or an earlier
            // exception.
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Bakes a crop into a 512×512 WebP sticker. The picture is cover-fit to a
     * square view of `viewPx` pixels, zoomed by `scale` and shifted by (ox, oy)
     * in view pixels; the result is then mapped onto the 512 bitmap.
     */
    fun cropToWebp(src: Bitmap, viewPx: Float, scale: Float, ox: Float, oy: Float): ByteArray? {
        val size = 512
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        // cover-fit scale in view pixels, and the view-to-bitmap ratio
        val coverS = viewPx / minOf(src.width, src.height)
        val ratio = size / viewPx
        val m = Matrix().apply {
            postTranslate(-src.width / 2f, -src.height / 2f)   // centre the bitmap
            postScale(coverS * scale * ratio, coverS * scale * ratio) // cover + user zoom
            // Pan offsets are in view pixels, so they are scaled by ratio too.
            postTranslate(                                     // move to the frame centre plus the pan
                size / 2f + ox * ratio,
                size / 2f + oy * ratio
            )
        }
        c.drawBitmap(src, m, Paint(Paint.FILTER_BITMAP_FLAG))
        // compress down to at most 400 000 bytes
        for (q in listOf(90, 80, 70, 55, 40)) {
            val o = ByteArrayOutputStream()
            out.compress(Bitmap.CompressFormat.WEBP, q, o)
            if (o.size() <= STICKER_MAX_BYTES) return o.toByteArray()
        }
        return null
    }

    /** Decode an image uri, downsampled so its longer side is at most 2048 px. */
    fun decode(ctx: Context, uri: Uri): Bitmap? = try {
        val cr = ctx.contentResolver
        val opts = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
            // Bounds-only pass; a null stream throws and the whole decode returns null.
            cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, this) }
        }
        var sample = 1
        val maxDim = maxOf(opts.outWidth, opts.outHeight)
        // Power-of-two steps: a 5000 px side gives sample 4, decoding at 1250 px.
        while (maxDim / sample > 2048) sample *= 2
        cr.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } catch (e: Exception) { null }
}
