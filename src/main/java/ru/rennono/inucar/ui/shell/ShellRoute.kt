/*
 * Turns a raw deep-link string into a ShellRoute, or into null when the link is rejected.
 * Europrotocol invitations pass through verbatim as Accident. Other links must be strict inucar
 * URIs, and their host picks the route. requiresAccount marks which routes need a signed-in
 * account.
 */
package ru.rennono.inucar.ui.shell

import java.net.URI
import java.util.Locale

import ru.rennono.inucar.feature.europrotocol.isEuroprotocolInvitation
import ru.rennono.inucar.feature.tryon.TryOnResultRoute

/** Deep-link routes handled by the app shell. */
sealed interface ShellRoute {
    /**
     * True only for Check, Render and Chat.
     */
    val requiresAccount: Boolean
        get() = when (this) {
            is Check, is Render, is Chat -> true
            else -> false
        }

    data class Render(val jobId: String) : ShellRoute
    data class Chat(val studio: Boolean, val dialogId: String?) : ShellRoute
    data class Check(val jobId: String) : ShellRoute
    class Accident(val raw: String) : ShellRoute
    class Join(val token: String) : ShellRoute
    data class Policy(val vehicleId: String? = null, val recordId: String? = null) : ShellRoute
    data class OpenServiceLog(val vehicleId: String? = null, val recordId: String? = null) : ShellRoute
    data class OpenDetailing(val vehicleId: String? = null, val recordId: String? = null) : ShellRoute
    class Order(val link: ClientOrderLink) : ShellRoute

    companion object {
        fun parse(raw: String): ShellRoute? {
            if (isEuroprotocolInvitation(raw)) return Accident(raw)
            // A malformed URI yields null rather than an exception.
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            // Comparing rawAuthority with host rejects links that carry a port or user info.
            if (uri.scheme != "inucar" ||
                uri.rawAuthority != uri.host ||
                uri.rawFragment != null
            ) {
                return null
            }
            val path = uri.rawPath
                ?.takeIf { it.startsWith("/") }
                ?.drop(1)
                ?: return null
            val rawQuery = uri.rawQuery
            // Only an exact side=studio query on the chat host passes, and it sets Chat.studio;
            // "side=studio&x=1" fails.
            if (rawQuery != null &&
                !(uri.host == "chat" && rawQuery == "side=studio")
            ) {
                return null
            }
            // Chat and check ids must match inviteId and are lowercased with Locale.ROOT, so the
            // device locale cannot alter them.
            return when (uri.host) {
                "render" -> TryOnResultRoute.parse(raw)
                    ?.let { Render(it.jobId) }
                "chat" -> path.takeIf(inviteId::matches)
                    ?.let { Chat(rawQuery != null, it.lowercase(Locale.ROOT)) }
                "vehicle-check", "check" -> path
                    .takeIf(inviteId::matches)
                    ?.let { Check(it.lowercase(Locale.ROOT)) }
                "documents" -> when (path) {
                    "osago" -> Policy()
                    "service" -> OpenServiceLog()
                    "detailing" -> OpenDetailing()
                    else -> null
                }
                else -> null
            }
        }
    }
}
