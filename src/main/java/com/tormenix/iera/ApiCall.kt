/*
 * Sends one JSON request through Api's shared client, media type and token, and returns the parsed
 * reply. It takes the body before the path and tolerates replies that are not JSON.
 */
package com.tormenix.iera

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** One JSON request against the API; returns the parsed body or throws ApiError. */
suspend fun apiCall(method: String, body: JSONObject?, path: String): JSONObject = withContext(Dispatchers.IO) {
    val payload = if (method == "GET") null
                  else (body?.toString() ?: "{}").toRequestBody(Api.JSON)
    val req = Request.Builder()
        .url(BASE + path)
        .method(method, payload)
        .apply { Api.token?.let { header("authorization", "Bearer $it") } }
        .build()
    // Any exception from execute, not only IOException, becomes the network error.
    val r = try { Api.http.newCall(req).execute() } catch (e: Exception) {
        throw ApiError("network", Str.t("no_connection_check_your_internet"))
    }
    // Reading the body can fail partway; that also becomes the network error.
    r.use { resp ->
        val text = try { resp.body?.string() } catch (e: Exception) {
            throw ApiError("network", Str.t("no_connection_check_your_internet"))
        }
        // A missing or non-JSON body parses as an empty object, so a 200 with no JSON returns {}
        // instead of throwing.
        val j = try { JSONObject(text ?: "") } catch (_: Exception) { JSONObject() }
        if (!resp.isSuccessful) {
            // optString's fallback applies only when the key is absent: a 500 with no JSON gives
            // code http_500 and "Request failed (500)".
            throw ApiError(j.optString("error", "http_${resp.code}"),
                           j.optString("message", "Request failed (${resp.code})"))
        }
        j
    }
}
