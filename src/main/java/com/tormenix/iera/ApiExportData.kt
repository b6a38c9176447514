/*
 * Downloads the account export as plain text on the IO dispatcher, using Api's shared client and
 * bearer token; any unsuccessful status becomes ApiError "export" with the Str.t text for
 * could_not_download_your_data.
 */
package com.tormenix.iera

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Download the account's data export as raw text. */
suspend fun apiExportData(): String = withContext(Dispatchers.IO) {
    val req = Request.Builder().url("$BASE/api/me/export")
        .header("authorization", "Bearer ${Api.token}").build()
    Api.http.newCall(req).execute().use { r ->
        if (!r.isSuccessful) throw ApiError("export", Str.t("could_not_download_your_data"))
        r.body!!.string()
    }
}
