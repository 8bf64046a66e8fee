/*
 * Serializable option pairing an id with its display title.
 */
package ru.rennono.inucar.feature.garage

import kotlinx.serialization.Serializable

@Serializable
data class LiveChoice(
    val id: String,
    val title: String
)
