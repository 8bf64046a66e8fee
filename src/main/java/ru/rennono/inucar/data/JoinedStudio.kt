/*
 * Serializable wrapper holding exactly one StudioMembership, stored under the property name
 * member.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinedStudio(
    val member: StudioMembership,
)
