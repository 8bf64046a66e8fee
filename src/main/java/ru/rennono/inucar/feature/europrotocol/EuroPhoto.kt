package ru.rennono.inucar.feature.europrotocol

import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * A serializable record of one evidence photo: its kind, capture time and optional coordinates,
 * with a random UUID as the default id.
 */
@Serializable
data class EuroPhoto(
    val kind: EuroPhotoKind,
    val takenAt: Long,
    val latitude: Double?,
    val longitude: Double?,
    val id: String = UUID.randomUUID().toString()
)
