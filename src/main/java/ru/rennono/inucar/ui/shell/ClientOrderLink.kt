/*
 * Parses an order deep link into a ClientOrderLink. parse rejects URIs that carry user info or a
 * port, takes the order token from the custom-scheme path or the https /z/ path, checks it against
 * the shared token pattern, and reads an optional sign token from the query.
 */
package ru.rennono.inucar.ui.shell

import java.net.URI
import java.net.URISyntaxException

/** One validated order link. */
data class ClientOrderLink(
    val orderToken: String,
    val signToken: String?,
) {
    /** Hides the tokens, which may be one-time credentials. */
    override fun toString(): String = "ClientOrderLink"

    companion object {
        private val token = Regex("[A-Za-z0-9_-]{22}")

        /** Accepts only the exact custom-scheme and https link shapes. */
        fun parse(raw: String): ClientOrderLink? {
            val uri = try { URI(raw) } catch (_: URISyntaxException) { return null }
            if (uri.rawUserInfo != null || uri.port != -1) return null
            val route = uri.rawPath ?: return null
            val order = when {
                uri.scheme.equals("inucar", true) &&
                    uri.host.equals("z", true) ->
                    route.removePrefix("/")
                uri.scheme.equals("https", true) &&
                    uri.host.equals("app.example", true) &&
                    route.startsWith("/z/") ->
                    route.removePrefix("/z/")
                else -> return null
            }
            if (!token.matches(order)) return null
            // The sign token is kept only if exactly one s parameter exists and its value matches
            // the token pattern. Otherwise it is null, but the link still parses: ?s=a&s=b gives a
            // null sign token.
            val signed = (uri.rawQuery ?: "").split('&')
                .filter { it.substringBefore('=') == "s" }
                .singleOrNull()
                ?.substringAfter('=', "")
                ?.takeIf(token::matches)
            return ClientOrderLink(order, signed)
        }
    }
}
