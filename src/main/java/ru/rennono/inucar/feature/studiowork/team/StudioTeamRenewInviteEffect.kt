/*
 * Returns a suspend action that renews one member's invite, puts the reply's member into members
 * and publishes the reply through invite.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.runtime.MutableState

internal fun StudioTeamRenewInviteEffect(
    api: StudioTeamApi,
    member: StudioTeamMember,
    members: MutableState<List<StudioTeamMember>?>,
    invite: MutableState<StudioInviteReply?>,
): suspend () -> Unit = {
    api.renew(member.id).also {
        replace(members, it.member)
        invite.value = it
    }
}
