/*
 * Builds an animated GIF in memory. The constructor writes the header, a fixed 256-colour global
 * palette and a block that makes the animation loop forever. Each addFrame call maps a bitmap onto
 * that palette and appends a timed image block. finish writes the trailer and returns the bytes,
 * so frames must all be added before it.
 */
package com.tormenix.iera

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** Minimal GIF encoder: fixed 3-3-2 RGB palette, per-frame delay, LZW packed bytes. */
internal class GifEncoder(private val w: Int, private val h: Int, private val delayCs: Int) {
    private val out = ByteArrayOutputStream()
    /**
     * Each palette index packs colour bits as RRRGGGBB; for example, index 0xE3 gives red
     * 7*255/7=255, green 0 and blue 3*255/3=255.
     */
    private val palette = ByteArray(256 * 3).also { p ->
        for (i in 0 until 256) {
            p[i * 3] = (((i shr 5) and 7) * 255 / 7).toByte()
            p[i * 3 + 1] = (((i shr 2) and 7) * 255 / 7).toByte()
            p[i * 3 + 2] = ((i and 3) * 255 / 3).toByte()
        }
    }
    private var first = true

    init {
        out.write("GIF89a".toByteArray())
        s(w); s(h)
        out.write(0xF7)   // global color table, 256 entries (8 bits per channel resolution)
        out.write(0)      // background index
        out.write(0)      // pixel aspect
        out.write(palette)
        // NETSCAPE2.0 application extension
        out.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B)); out.write("NETSCAPE2.0".toByteArray())
        out.write(byteArrayOf(3, 1, 0, 0, 0))   // loop forever
    }

    /** Writes a 16-bit little-endian value. */
    private fun s(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }

    fun addFrame(bmp: Bitmap) {
        // The bitmap must be at least w by h, since getPixels rejects a region that falls outside
        // it.
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val idx = ByteArray(w * h) { i ->
            val p = px[i]
            // Keeping the top 3 bits of red and green and the top 2 bits of blue yields the
            // matching palette index; for example, 0xFF8040 becomes r 7, g 4, b 1, which is index
            // 0xF1.
            val r = ((p shr 16) and 0xFF) shr 5
            val g = ((p shr 8) and 0xFF) shr 5
            val b = (p and 0xFF) shr 6
            (r shl 5 or (g shl 2) or b).toByte()
        }
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0))   // graphic control extension
        // The delay is in hundredths of a second and is written low byte first.
        out.write(delayCs and 0xFF); out.write((delayCs shr 8) and 0xFF)
        out.write(0); out.write(0)
        out.write(0x2C)
        // The image covers the whole canvas from 0,0 and uses the global palette only.
        s(0); s(0); s(w); s(h)
        out.write(0)
        lzw(idx)
    }

    fun finish(): ByteArray { out.write(0x3B); return out.toByteArray() }

    /**
     * Variable-width LZW keys each dictionary entry as prefix code shl 8 or next index. An empty
     * frame makes data[0] throw.
     */
    private fun lzw(data: ByteArray) {
        out.write(8)
        val sub = ByteArrayOutputStream()
        var acc = 0; var bits = 0
        fun emit(code: Int, size: Int) {
            acc = acc or (code shl bits); bits += size
            while (bits >= 8) { sub.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
        }
        val clear = 256; val end = 257
        var dict = HashMap<Int, Int>()
        var next = 258; var codeSize = 9
        emit(clear, codeSize)
        var cur = data[0].toInt() and 0xFF
        for (k in 1 until data.size) {
            val c = data[k].toInt() and 0xFF
            val key = (cur shl 8) or c
            val found = dict[key]
            if (found != null) cur = found
            else {
                emit(cur, codeSize)
                if (next < 4096) {
                    dict[key] = next
                    // The width grows once the assigned code reaches 2^codeSize, so assigning 512
                    // switches the width to 10 bits.
                    if (next == (1 shl codeSize) && codeSize < 12) codeSize++
                    next++
                } else {
                    // A full 4096-entry table emits a clear code and restarts at 9 bits.
                    emit(clear, codeSize)
                    dict = HashMap(); next = 258; codeSize = 9
                }
                cur = c
            }
        }
        emit(cur, codeSize); emit(end, codeSize)
        if (bits > 0) sub.write(acc and 0xFF)
        val bytes = sub.toByteArray()
        var off = 0
        // The output is split into sub-blocks of at most 255 bytes, each prefixed by its length.
        while (off < bytes.size) {
            val n = minOf(255, bytes.size - off)
            out.write(n); out.write(bytes, off, n); off += n
        }
        out.write(0)
    }
}
