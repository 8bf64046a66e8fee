package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

/** Статус схемы и, если она готова, её эскиз. */
@Serializable
data class SchemeStatus(val status: String, val sketch: SchemeSketch? = null)
