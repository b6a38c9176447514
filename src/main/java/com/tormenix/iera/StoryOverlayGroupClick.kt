/*
 * Binds a story group, its list and the view model into a callable object. Invoking it turns owner
 * mode off and opens the story viewer at that group's position in the list.
 */
package com.tormenix.iera

import androidx.compose.runtime.MutableState

class StoryOverlayGroupClick(
    private val group: StoryGroup,
    private val list: List<StoryGroup>,
    private val vm: AppVm,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
) : () -> Any? {
    override operator fun invoke(): Any? {
        return storyOverlayGroupClick(group, list, vm, state, state1)
    }
}

// Opens the story viewer on group g of list, outside owner mode.
fun storyOverlayGroupClick(g: StoryGroup, list: List<StoryGroup>, vm: AppVm, s: MutableState<Any?>, s1: MutableState<Any?>): Any? {
    vm.storyMineMode = false
    // If g is not in list, indexOf gives -1, and that value is stored as the position.
    vm.storyOpen = list to list.indexOf(g)
    return null
}
