/*
 * Posts a photo story by reading the image bytes on the IO dispatcher, uploading them as JPEG and
 * posting the returned URL.
 */
package com.tormenix.iera

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// === Story posting =================================================

suspend fun AppVm.runPostPhotoStory(caption: String, uri: Uri) {
    try {
        val bytes = withContext(Dispatchers.IO) { appVmPostPhotoStoryBytes(this@runPostPhotoStory, uri) }
        val url = Api.upload(bytes, "image/jpeg")
        // A blank caption is sent as null.
        Api.postStory("image", caption.ifBlank { null }, null, url)
        storyComposing = false; loadStories()
    } catch (e: ApiError) { error = e.message }
    catch (e: Exception) { error = Str.t("could_not_read_that_image") }
}
