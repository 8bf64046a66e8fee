/*
 * Serializable wrapper pairing a value of any type with a receivedAt Long.
 */
package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

@Serializable
data class StudioSnapshot<T>(
    val receivedAt: Long,
    val value: T,
)
