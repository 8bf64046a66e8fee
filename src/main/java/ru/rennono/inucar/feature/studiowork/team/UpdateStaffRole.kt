/*
 * Sends one member's role and staff-link patch, passes the result to members.replace, then clears
 * changing; if patch throws, changing stays set.
 */
package ru.rennono.inucar.feature.studiowork.team

import androidx.compose.runtime.MutableState

internal suspend fun updateStaffRole(
    staffId: String,
    member: StudioTeamMember,
    api: StudioTeamApi,
    role: StudioTeamRole,
    members: MutableState<List<StudioTeamMember>>,
    changing: MutableState<StudioTeamMember?>,
) {
    // Staff IDs compare ignoring case, so "ab1" versus "AB1" sends Unchanged.
    val link = if (staffId.equals(
            member.staffId,
            ignoreCase = true,
        )
    ) {
        StudioStaffPatch.Unchanged
    } else {
        StudioStaffPatch.Set(staffId)
    }
    val updated = api.patch(
        memberId = member.id,
        role = role,
        staff = link,
    )
    members.replace(updated)
    changing.value = null
}
