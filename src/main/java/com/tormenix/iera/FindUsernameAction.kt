package com.tormenix.iera

/** "Find by username": resolve the handle to its owner and show that user, or
 *  surface an error when it can't be found or is my own.  */
suspend fun findUsernameAction(q: String, vm: AppVm) {
    try {
        val (user, isYou) = Api.byUsername(q)
        // My own handle shows an error and leaves the current view unchanged.
        if (isYou) {
            vm.error = Str.t("that_is_you")
            return
        }
        vm.viewUser = user
        vm.error = null
    } catch (e: ApiError) {
        vm.error = e.message
    }
}
