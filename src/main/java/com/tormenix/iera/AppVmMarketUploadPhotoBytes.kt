/*
 * Returns the image at the given Uri as bytes by delegating to compress.
 */
package com.tormenix.iera

import android.net.Uri

suspend fun AppVm.marketUploadPhotoBytes(uri: Uri): ByteArray = compress(uri)
