/*
 * Serializable record of a member's role and display name in a named studio; membershipId defaults
 * to null.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
data class StudioMembership(
    val ownerStudioName: String,
    val role: StudioMemberRole,
    val displayName: String,
    val membershipId: String? = null
)
