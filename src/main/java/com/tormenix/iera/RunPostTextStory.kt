package com.tormenix.iera

suspend fun AppVm.runPostTextStory(text: String, bg: String) {
    try {
        Api.postStory("text", text, bg, null)
        // The composer closes and stories reload only after the post succeeds.
        setStoryComposing(false); loadStories()
    } catch (e: ApiError) { setError(e.message) }
}
