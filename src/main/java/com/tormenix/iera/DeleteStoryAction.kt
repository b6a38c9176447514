package com.tormenix.iera

/** Delete the open story and reload the strip. */
suspend fun deleteStoryAction(story: Story, vm: AppVm) {
    try {
        Api.deleteStory(story.id)
        // Close the viewer and reload only after the server delete succeeded.
        vm.storyOpen = null
        vm.loadStories()
    } catch (e: ApiError) {
        vm.error = e.message
    }
}
