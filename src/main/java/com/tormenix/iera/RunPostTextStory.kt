/*
 * Posts a text story; on success clears storyComposing and reloads stories.
 */
package com.tormenix.iera

suspend fun AppVm.runPostTextStory(text: String, bg: String) {
    try {
        Api.postStory("text", text, bg, null)
        storyComposing = false; loadStories()
    } catch (e: ApiError) { error = e.message }
}
