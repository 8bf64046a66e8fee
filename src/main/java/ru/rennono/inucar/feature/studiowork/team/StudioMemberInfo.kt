package ru.rennono.inucar.feature.studiowork.team

import kotlinx.serialization.Serializable

/** Информация об участии в чужой книге. */
@Serializable
data class StudioMemberInfo(
    val ownerStudioName: String,
    val role: StudioTeamRole,
    val displayName: String,
    val membershipId: String? = null,
)
