/*
 * Serializable damage mark: an x/y position, a damage kind defaulting to scratch, an optional note
 * and photos.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
data class StudioDamageMark(
    val id: String,
    val x: Double,
    val y: Double,
    val type: StudioDamageType = StudioDamageType.scratch,
    val note: String = "",
    val photos: List<StudioMarkPhoto> = emptyList()
)
