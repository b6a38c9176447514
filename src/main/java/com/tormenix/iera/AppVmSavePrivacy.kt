/*
 * Uploads privacy settings. The runCatching result is never read, so failures are not reported.
 */
package com.tormenix.iera

class AppVmSavePrivacy(
    private val privacy: Api.Privacy,
) {
    suspend operator fun invoke() {
        runCatching { Api.putPrivacy(privacy) }
    }
}
