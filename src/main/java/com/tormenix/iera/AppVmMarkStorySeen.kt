/*
 * Asks Api.viewStory to mark the story as seen and silently ignores any failure.
 */
package com.tormenix.iera

suspend fun markStorySeenRemote(story: Story) { runCatching { Api.viewStory(story.id) } }
