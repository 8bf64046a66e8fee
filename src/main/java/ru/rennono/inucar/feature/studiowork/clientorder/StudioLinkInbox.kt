package ru.rennono.inucar.feature.studiowork.clientorder

import java.util.UUID
import ru.rennono.inucar.feature.studiowork.team.studioUuid
import ru.rennono.inucar.ui.shell.ClientOrderLink
import ru.rennono.inucar.ui.shell.PendingRoute
import ru.rennono.inucar.ui.shell.ShellRoute

/**
 * Routes incoming studio links and remembers a signing request that waits for
 * a sign-in to complete.
 */
internal class StudioLinkInbox {
    private var waiting: Pair<UUID, String>? = null

    /**
     * Routes one candidate URI. Returns whether it was one of ours.
     */
    fun receive(
        raw: String,
        active: PendingRoute?,
        openOrder: (ClientOrderLink) -> Unit,
        openInvitation: (String) -> Unit,
    ): Boolean = when (val link = StudioLinkParser.parse(raw)) {
        is StudioLink.Order -> {
            val target = ClientOrderLink(link.token, link.signToken)
            // An order that is already open is not opened again.
            if ((active?.route as? ShellRoute.Order)?.link != target) {
                waiting = null
                openOrder(target)
            }
            true
        }
        is StudioLink.Invite -> {
            openInvitation(link.token)
            true
        }
        null -> false
    }

    /** Remembers a signing request for the given sign-in attempt. */
    fun waitForSignIn(opening: UUID, requestId: String) {
        studioUuid(requestId)?.let { waiting = opening to it }
    }

    /** The remembered request, while [opening] is still the attempt it was saved for. */
    fun pendingSignIn(opening: UUID): String? =
        waiting.takeIf { it?.first == opening }?.second

    /** Returns the remembered request once and forgets it. */
    fun takeSignIn(opening: UUID): String? =
        pendingSignIn(opening)?.also { waiting = null }

    /** The signing to open after sign-in, or `null` when nothing is owed. */
    fun completeSignIn(opening: UUID, fresh: ClientOrderLoad): ClientOrderSigning? {
        if (fresh == ClientOrderLoad.Failed || fresh == ClientOrderLoad.Loading) return null
        val request = takeSignIn(opening) ?: return null
        val signing = (fresh as? ClientOrderLoad.Ready)?.reply?.signing ?: return null
        return signing.takeIf { resumesClientDocument(request, it.requestId, it.status.name) }
    }
}

/**
 * Whether a pending signing request is the one [expected] named. Both ids are
 * compared through [studioUuid], so different spellings of the same id match.
 */
internal fun resumesClientDocument(expected: String, requestId: String?, status: String?): Boolean =
    status == "pending" && studioUuid(expected)?.equals(studioUuid(requestId)) == true
