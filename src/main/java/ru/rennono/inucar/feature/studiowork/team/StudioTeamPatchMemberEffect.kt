/*
 * Returns a suspend action that sends the inverse of disabled for the member and puts the returned
 * member into members.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.runtime.MutableState

internal fun StudioTeamPatchMemberEffect(
    api: StudioTeamApi,
    member: StudioTeamMember,
    disabled: Boolean,
    members: MutableState<List<StudioTeamMember>?>,
): suspend () -> Unit = {
    api.patch(member.id, disabled = !disabled).also {
        replace(members, it)
    }
}
