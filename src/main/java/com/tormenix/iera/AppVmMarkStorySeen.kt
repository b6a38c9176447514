package com.tormenix.iera

/**
 * Any failure is swallowed, so callers never learn the view went unrecorded.
 */
suspend fun markStorySeen(story: Story) { runCatching { Api.viewStory(story.id) } }
