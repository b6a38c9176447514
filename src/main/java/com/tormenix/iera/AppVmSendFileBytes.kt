/*
 * Reads all content at uri into memory, or returns null when the resolver gives no stream.
 */
package com.tormenix.iera

import android.content.ContentResolver
import android.net.Uri

class AppVmSendFileBytes(
    private val resolver: ContentResolver,
    private val uri: Uri,
) {
    suspend operator fun invoke(): ByteArray? = resolver.openInputStream(uri)?.use { it.readBytes() }
}
