package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

/**
 * Данные схемы, отправляемые вместе с протоколом: список фото [photos]
 * и необязательная заметка [note].
 */
@Serializable
internal data class SchemePayload(
    val photos: List<String>,
    val note: String? = null,
)
