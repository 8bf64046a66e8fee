/*
 * Serializable client record with an id, a name and an optional phone.
 */
package ru.rennono.inucar.feature.studiowork.team

import kotlinx.serialization.Serializable

@Serializable
data class MemberClient(
    val id: String,
    val name: String,
    val phone: String? = null,
)
