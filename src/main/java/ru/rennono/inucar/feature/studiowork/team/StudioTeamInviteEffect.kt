/*
 * Returns a suspend action that reloads the member list, then either creates a member or renews
 * the invite of someone an earlier unclear attempt matches in that fresh list. The stored attempt
 * is cleared before either path, and each successful reply replaces its member in members and is
 * published through invite.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError

internal fun StudioTeamInviteEffect(
    api: StudioTeamApi,
    name: String,
    role: StudioTeamRole,
    staffId: String,
    members: MutableState<List<StudioTeamMember>?>,
    uncertain: MutableState<TeamCreateAttempt?>,
    editing: MutableState<Boolean>,
    invite: MutableState<StudioInviteReply?>,
): suspend () -> Unit = {
    val list = api.members().also { members.value = it }
    val match = uncertain.value?.find(list)
    uncertain.value = null
    if (match == null) {
        // Built before create, so it holds the ids that existed before this request.
        val attempt = TeamCreateAttempt(list.map { it.id }.toSet(), name, role, staffId)
        try {
            api.create(name, role, staffId).also {
                replace(members, it.member)
                invite.value = it
                editing.value = false
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown at once and never leaves an attempt behind.
            throw e
        } catch (error: Exception) {
            // Without a clear client-side rejection the member may already exist; remember the attempt
            // so the next try can find it instead of creating another one.
            if ((error as? StudioHttpError)?.status.let { status -> status == null || status >= 500 }) {
                // For example, a 409 leaves uncertain null, while a 503 or any non-HTTP exception
                // stores the attempt.
                uncertain.value = attempt
            }
            throw error
        }
    } else {
        // Closed before renew runs, so a failing renew still ends edit mode.
        editing.value = false
        api.renew(match.id).also {
            replace(members, it.member)
            invite.value = it
        }
    }
}
