/*
 * Supplies access tokens for studio chat requests and checks that the account still holds the chat
 * role for its side. token() first requires an access token and returns the session token directly
 * for the Client side. For the Studio and Member sides, it runs a session request that pairs the
 * token with a role check: wallet studio status for Studio, and a membership id match for Member.
 * A failed check calls onRoleUnavailable and throws a 403. refreshAfter401 refreshes the rejected
 * token and then repeats the same checks.
 */
package ru.rennono.inucar.feature.studiowork.chat

import java.io.IOException

import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.StudioStatus
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.ui.shell.revokesStudioMembership

internal class StudioChatAuthorization(
    private val sessions: SessionManager,
    private val handle: SessionHandle,
    private val work: StudioChatWorkScope,
    private val hasAccessToken: suspend () -> Boolean,
    private val scopeIsCurrent: () -> Boolean,
    private val accountApi: InUCarApi,
    private val onRoleUnavailable: () -> Unit
) {
    /**
     * Both the session manager and the caller's scope must still treat this handle as current.
     */
    fun isCurrent(): Boolean = sessions.isStudioChatSession(handle) && scopeIsCurrent()

    suspend fun token(): String {
        if (!hasAccessToken()) throw StudioHttpError(401, null, null)
        if (work.side == StudioChatSide.Client) {
            return sessions.token(handle)
        }
        val result = sessions.request(handle) { token ->
            when (work.side) {
                StudioChatSide.Client -> token to true
                StudioChatSide.Studio -> {
                    val status = accountApi.wallet(token).studioStatus()
                    when (status) {
                        is StudioStatus.Available -> token to status.account.allowsOwnerChat()
                        // An unavailable status throws an IOException inside the request instead
                        // of yielding false, so it does not reach the 403 path below.
                        StudioStatus.Unavailable -> throw IOException()
                    }
                }
                StudioChatSide.Member -> {
                    // A revoked membership counts as "no membership" rather than an error.
                    val membership = try {
                        accountApi.studioMembership(token)
                    } catch (exception: Exception) {
                        if (!exception.revokesStudioMembership()) throw exception
                        null
                    }
                    // Passes only when the membership's chat id equals the id this scope was
                    // opened for, and a revoked (null) membership is compared the same way.
                    token to (studioChatMembershipId(membership, null) == work.membershipId)
                }
            }
        }
        if (!result.second) {
            onRoleUnavailable()
            throw StudioHttpError(403, "studio_chat_role_unavailable_locally", null)
        }
        return result.first
    }

    suspend fun refreshAfter401(rejected: String): String {
        sessions.refreshAfter401(handle, rejected)
        return token()
    }
}
