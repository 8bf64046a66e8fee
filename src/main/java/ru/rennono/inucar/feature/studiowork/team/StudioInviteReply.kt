/*
 * Serializable pair holding a studio team member together with its invite.
 */
package ru.rennono.inucar.feature.studiowork.team

import kotlinx.serialization.Serializable

@Serializable
data class StudioInviteReply(
    val member: StudioTeamMember,
    val invite: StudioTeamInvite,
)
