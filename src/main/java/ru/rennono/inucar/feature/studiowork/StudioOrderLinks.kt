/*
 * Publishes, revokes and manages a studio order link and studio logo over HTTP, sending JSON
 * encoded with studioJson and decoding small JSON replies. All requests go through the private
 * call helper, which passes the token supplier, client, method, URL, optional body and
 * refreshAfter401 to studioLinkCall. A reply that fails a local shape check raises
 * StudioLinkFailure(502). The logo endpoint comes from base by swapping its last path segment.
 */
package ru.rennono.inucar.feature.studiowork

import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class StudioOrderLinks(
    private val accessToken: suspend () -> String,
    private val client: OkHttpClient = defaultClient,
    private val base: HttpUrl = "https://crm.example/api/ios/v1/studio/order-links".toHttpUrl(),
    private val refreshAfter401: suspend (String?) -> String? = { null },
) {
    @Serializable
    private data class LinkReply(val url: String)

    @Serializable
    private data class RevokeReply(val revoked: Boolean)

    @Serializable
    private data class LogoReply(val logoSha256: String)

    // The order ID is lowercased before sending, and the returned record pairs the server's URL
    // with the snapshot's own fingerprint.
    suspend fun publish(orderID: String, snapshot: StudioOrderLinkSnapshot): StudioOrderLinkRecord {
        val payload = StudioOrderLinkRequest(orderID.lowercase(), snapshot)
        val body = studioJson.encodeToString(payload).toRequestBody("application/json".toMediaType())
        val response = call("POST", base, body)
        val reply = studioJson.decodeFromString<LinkReply>(response)
        if (!isStudioOrderLink(reply.url)) throw StudioLinkFailure(502)
        return StudioOrderLinkRecord(reply.url, snapshot.fingerprint)
    }

    // A revoked=false reply throws StudioLinkFailure inside the try, so it also reaches the catch
    // and is rethrown unless it carries status 404 and code order_link_not_found.
    suspend fun revoke(orderID: String) {
        try {
            val url = base.newBuilder()
                .addPathSegment(orderID.lowercase())
                .build()
            val reply = studioJson.decodeFromString<RevokeReply>(call("DELETE", url))
            if (!reply.revoked) throw StudioLinkFailure(502)
        } catch (error: StudioLinkFailure) {
            // A link the server no longer knows counts as revoked.
            if (error.status != 404 || error.code != "order_link_not_found") throw error
        }
    }

    suspend fun putLogo(logo: StudioLogo) {
        val url = logoUrl()
        val body = logo.bytes.toRequestBody(logo.type.mime.toMediaType())
        val reply = studioJson.decodeFromString<LogoReply>(call("PUT", url, body))
        // The hash must be exactly 64 lowercase hex characters, the length of a hex SHA-256
        // digest, so uppercase or other lengths fail.
        if (!Regex("[a-f0-9]{64}").matches(reply.logoSha256)) throw StudioLinkFailure(502)
    }

    suspend fun deleteLogo() {
        // The reply is ignored, and only a failure thrown by call stops this.
        call("DELETE", logoUrl())
    }

    // Same base, with the last path segment replaced by "logo".
    private fun logoUrl(): HttpUrl =
        base.newBuilder().setPathSegment(base.pathSize - 1, "logo").build()

    private suspend fun call(
        method: String,
        url: HttpUrl,
        body: RequestBody? = null,
    ): String =
        studioLinkCall(accessToken, client, method, url, body, refreshAfter401 = refreshAfter401)

    private companion object {
        // OkHttp will neither follow redirects nor silently retry failed connections, and each
        // whole call is capped at 20 seconds.
        val defaultClient: OkHttpClient =
            OkHttpClient.Builder()
                .callTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build()
    }
}
