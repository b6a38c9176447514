package com.tormenix.iera

import android.net.Uri

/**
 * Avatars are compressed with sizePx 384f; story photos use the default.
 */
fun appVmPickAvatarBytes(vm: AppVm, uri: Uri) = vm.compress(uri, sizePx = 384f)
