package com.tormenix.iera

suspend fun runRegisterPushToken(token: String) {
    try {
        // The provider is fixed to "fcm", and the third argument is always null.
        Api.registerPushToken(token, "fcm", null)
    } catch (e: Exception) {
        // Push registration failures are ignored
    }
}
