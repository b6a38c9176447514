/*
 * Pairs one user with a list of stories.
 */
package com.tormenix.iera

data class StoryGroup(val user: User, val stories: List<Story>)
