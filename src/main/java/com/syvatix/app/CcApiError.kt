package com.syvatix.app

import org.json.JSONObject

/**
 * A failed backend call. status 0 means no HTTP response arrived (see CcApiClient.request);
 * currentPrice is set when the backend reports that a listing price has changed.
 */
class CcApiError(
    val status: Int,
    val code: String,
    override val message: String,
    val currentPrice: Double?,
    val detail: String?,
) : Exception(message) {
    companion object {
        /** Reads the backend's JSON error body; a body that is not JSON becomes the message. */
        fun from(status: Int, body: String): CcApiError = runCatching {
            val o = JSONObject(body)
            CcApiError(
                status = status,
                code = o.optString("code").ifBlank { "HTTP_$status" },
                message = o.optString("message").ifBlank { "Request failed ($status)" },
                currentPrice = if (o.isNull("currentPrice")) null else o.optDouble("currentPrice"),
                detail = o.optString("detail").ifBlank { null },
            )
        }.getOrElse {
            CcApiError(status, "HTTP_$status", body.trim().ifBlank { "Request failed ($status)" }.take(200), null, null)
        }
    }
}

/** Text for the user: network and server failures get plain guidance, anything else the backend's own message. */
fun userMessage(err: CcApiError): String = when {
    err.code == "NETWORK_ERROR" -> "Can't reach the marketplace. Check your connection and try again."
    err.status >= 500 -> "The marketplace is having trouble (${err.status}). Try again shortly."
    else -> err.message
}

/** Answer of POST /cc/broadcast (see parseBroadcast). */
data class CcBroadcastResult(
    val source: String?,
    val asOf: String?,
    val success: Boolean?,
    val signature: String?,
    val message: String?,
)
