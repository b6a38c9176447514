/*
 * Reads all bytes behind a content URI, or returns null when the resolver opens no stream.
 */
package com.tormenix.iera

suspend fun readVideoBytes(r: android.content.ContentResolver, uri: android.net.Uri): ByteArray? =
    r.openInputStream(uri)?.use { it.readBytes() }
