/*
 * Posts raw bytes under the caller's MIME type to the media endpoint on the IO dispatcher and
 * returns the url field of the JSON reply, with every failure surfacing as ApiError.
 */
package com.tormenix.iera

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Upload raw bytes to the media endpoint and get back the stored URL. */
suspend fun apiUpload(kind: String?, bytes: ByteArray, mime: String): String = withContext(Dispatchers.IO) {
    val url = BASE + "/api/media" + if (kind != null) "?kind=$kind" else ""
    val req = Request.Builder().url(url)
        .post(bytes.toRequestBody(mime.toMediaType()))
        .header("authorization", "Bearer ${Api.token}").build()
    // A failure to reach the server becomes the network error with the
    // upload_failed_check_your_internet text.
    val r = try { Api.http.newCall(req).execute() } catch (e: Exception) {
        throw ApiError("network", Str.t("upload_failed_check_your_internet"))
    }
    // An ApiError thrown inside passes through unchanged; anything else, such as a non-JSON body
    // or a 200 without url, becomes the network error.
    try {
        r.use {
            val j = JSONObject(it.body?.string() ?: "")
            // Every failed status uses code upload, with the server's message when present.
            if (!it.isSuccessful) throw ApiError("upload", j.optString("message", Str.t("upload_failed")))
            j.getString("url")
        }
    } catch (e: ApiError) {
        throw e
    } catch (e: Exception) {
        throw ApiError("network", Str.t("upload_failed_check_your_internet"))
    }
}
