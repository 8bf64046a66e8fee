@file:JvmName("ClientOrderLinkKt")

package ru.rennono.inucar.ui.shell

import java.net.URI
import java.net.URISyntaxException
import ru.rennono.inucar.feature.tryon.tryOnInviteCode

/** UUID pattern for invite ids. */
internal val inviteId = Regex("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")

/** Studio access is represented by a 32-byte url-safe base64 token without padding. */
private val studioJoinId = Regex("[A-Za-z0-9_-]{43}")

/** Returns the try-on invite code in [raw] as a UUID string, or null. */
fun tryOnInvite(raw: String): String? =
    tryOnInviteCode(raw)?.toString()

/** True if [candidate] has the studio join token shape. */
fun isStudioJoinToken(candidate: String): Boolean =
    studioJoinId.matches(candidate)

/**
 * Extracts a studio join token from an inucar://join/ link or an https /join/
 * link on the app host; other hosts and token shapes give null.
 */
fun studioJoinToken(raw: String): String? {
    val uri = try { URI(raw) } catch (_: URISyntaxException) { return null }
    if (uri.rawUserInfo != null || uri.port != -1) return null
    val route = uri.rawPath ?: return null
    // A relative URI has a null scheme and host, so both equals checks are false and it returns
    // null.
    val token = when {
        uri.scheme.equals("inucar", true) &&
            uri.host.equals("join", true) ->
            route.removePrefix("/")
        uri.scheme.equals("https", true) &&
            uri.host.equals("app.example", true) &&
            route.startsWith("/join/") ->
            route.removePrefix("/join/")
        else -> return null
    }
    // A wrong length or trailing segments fail the 43-character check; any query is ignored.
    return token.takeIf(::isStudioJoinToken)
}
