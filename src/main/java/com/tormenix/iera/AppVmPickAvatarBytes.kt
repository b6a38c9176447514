package com.tormenix.iera

import android.net.Uri

/**
 * Avatars are compressed with maxDim 384f; story photos use the default.
 */
fun appVmPickAvatarBytes(vm: AppVm, uri: Uri) = vm.compress(uri, maxDim = 384f)
