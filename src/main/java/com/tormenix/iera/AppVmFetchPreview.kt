/*
 * Caches a link preview only when it has a title; errors are ignored.
 */
package com.tormenix.iera

internal suspend fun AppVm.fetchPreview(u: String) {
    runCatching {
        val p = Api.linkPreview(u)
        if (p.str("title") != null) linkPrev[u] = p
    }
}
