/*
 * Serializable client record; phone is optional and defaults to null.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
data class StudioMemberClient(
    val id: String,
    val name: String,
    val phone: String? = null,
)
