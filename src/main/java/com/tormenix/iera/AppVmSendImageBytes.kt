/*
 * Returns the image at uri as the bytes from vm.compress.
 */
package com.tormenix.iera

import android.net.Uri

class AppVmSendImageBytes(
    private val vm: AppVm,
    private val uri: Uri,
) {
    suspend operator fun invoke(): ByteArray? = vm.compress(uri)
}
