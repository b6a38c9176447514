/*
 * Compresses a picked story photo with the default size limit of compress, unlike avatars.
 */
package com.tormenix.iera

import android.net.Uri

fun appVmPostPhotoStoryBytes(vm: AppVm, uri: Uri) = vm.compress(uri)
