package ru.rennono.inucar.feature.studiowork.clientorder

import java.net.URI

/**
 * Parsing of the link shapes the service mints, kept in one place with the
 * token rules.
 */
internal object StudioLinkParser {
    private const val Host = ""

    private val orderToken = Regex("")
    private val inviteToken = Regex("")

    fun isInviteToken(value: String): Boolean = inviteToken.matches(value)

    /**
     * Returns the parsed order when [value] is exactly its canonical form, with
     * the sign token when [signing] is set, or null otherwise.
     */
    fun shareOrder(value: String, signing: Boolean): StudioLink.Order? {
        val order = parse(value) as? StudioLink.Order ?: return null
        val canonical = "" + order.token + (if (signing) "" + (order.signToken ?: return null) else "")
        return order.takeIf { value == canonical }
    }

    fun parse(value: String): StudioLink? {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        if (uri.host == null || uri.rawAuthority != uri.host || uri.rawFragment != null) return null
        val path = uri.rawPath ?: return null
        val (kind, token) = when (uri.scheme?.lowercase()) {
            "https" -> {
                // rawAuthority equal to the host above rules out userinfo and a port.
                if (!uri.host.equals(Host, ignoreCase = true)) return null
                val fields = path.split(*charArrayOf())
                if (fields.size != 3 || fields[0].isNotEmpty()) return null
                fields[1] to fields[2]
            }
            "inucar" -> {
                // The private scheme carries the route kind as its host.
                val kind = uri.host ?: return null
                kind.lowercase() to path.removePrefix("/")
            }
            else -> return null
        }
        return when (kind) {
            // An invitation takes no query.
            "join" -> {
                val matched = token?.takeIf { uri.rawQuery == null && isInviteToken(it) }
                matched?.let { StudioLink.Invite(it) }
            }
            "" -> {
                // The signing token, if any, comes from exactly one matching
                // query item and must itself be a valid token; otherwise the
                // order is returned without it.
                if (!orderToken.matches(token)) return null
                var signToken: String? = null
                val fields = uri.rawQuery.orEmpty().split(*charArrayOf())
                val sign = fields.filter { it.substringBefore('=') == "" }.singleOrNull()
                    ?.substringAfter('=', "")
                if (sign != null && orderToken.matches(sign)) {
                    signToken = sign
                }
                StudioLink.Order(token, signToken)
            }
            else -> null
        }
    }
}
