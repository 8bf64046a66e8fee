/*
 * Turns try-on deep links into values: a render-share link becomes an HTTPS URL and an invite link
 * becomes a UUID. Each parser first passes the text through tryOnRouteUri, then checks scheme,
 * authority and a strict pattern, returning null on any mismatch.
 */
package ru.rennono.inucar.feature.tryon

import java.net.URI
import java.util.UUID

/**
 * Requires the full 8-4-4-4-12 hex layout before UUID.fromString ever sees the text.
 */
private val inviteUuid = Regex("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
/**
 * Exactly 43 characters, letters, digits, underscore or hyphen only, so no slash or dot reaches
 * the built URL.
 */
private val publicComparisonToken = Regex("[A-Za-z0-9_-]{43}")

internal fun publicRenderShareUrl(raw: String): String? {
    val uri = tryOnRouteUri(raw) ?: return null
    if (uri.scheme != "inucar" || uri.rawAuthority != "render-share" || !uri.rawPath.startsWith("/")) return null
    // drop(1) strips the leading slash; a trailing slash leaves 44 characters and fails the match.
    val token = uri.rawPath.drop(1).takeIf(publicComparisonToken::matches) ?: return null
    return "https://app.example/api/ios/v1/public/render-shares/$token?in-app=1"
}

internal fun tryOnInviteCode(value: String): UUID? {
    val uri = tryOnRouteUri(value) ?: return null
    val code = when {
        // removePrefix leaves a path without that prefix unchanged, so the UUID check below
        // rejects it.
        uri.scheme == "https" && uri.rawAuthority == "app.example" -> uri.rawPath.removePrefix("/api/ios/v1/invite/")
        uri.scheme == "inucar" && uri.rawAuthority == "invite" -> uri.rawPath.removePrefix("/")
        else -> return null
    }
    return tryOnCanonicalUuid(code)
}

internal fun tryOnCanonicalUuid(value: String): UUID? = value
    .takeIf(inviteUuid::matches)
    ?.let(UUID::fromString)

// Accepts only hierarchical URIs with a path and no query, fragment, user info or explicit port.
internal fun tryOnRouteUri(value: String): URI? = value
    .runCatching { URI(this) }
    .getOrNull()
    ?.takeIf {
        // A malformed string makes URI() throw, and runCatching turns that into null.
        !it.isOpaque &&
            it.rawPath != null &&
            it.rawQuery == null &&
            it.rawFragment == null &&
            it.rawUserInfo == null &&
            it.port == -1
    }
