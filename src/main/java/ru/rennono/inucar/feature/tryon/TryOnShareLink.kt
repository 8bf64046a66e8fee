package ru.rennono.inucar.feature.tryon

import java.time.Instant

import kotlinx.serialization.Serializable

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Serializable
data class TryOnShareLink(val url: String, val expiresAt: String? = null) {
    // Accepts only a plain HTTPS public render-share path on the same host and port as base, not yet expired.
    fun valid(base: HttpUrl, now: Instant = Instant.now()): Boolean {
        val parsed = url.toHttpUrlOrNull() ?: return false
        if (!parsed.isHttps || parsed.host != base.host || parsed.port != base.port) return false
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty() || parsed.query != null || parsed.fragment != null) return false
        if (!publicPath.matches(parsed.encodedPath)) return false
        // A missing expiry never expires; an unparseable one counts as expired.
        return expiresAt?.let { runCatching { Instant.parse(it).isAfter(now) }.getOrDefault(false) } ?: true
    }

    /**
     * matches needs the whole encoded path, so the token is exactly 43 characters with no trailing
     * segments.
     */
    private companion object { val publicPath = Regex("/api/ios/v1/public/render-shares/[A-Za-z0-9_-]{43}") }
}
