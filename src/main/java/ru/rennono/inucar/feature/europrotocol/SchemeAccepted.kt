package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

/**
 * Ответ сервера о принятой схеме: идентификатор принятой записи.
 */
@Serializable
internal data class SchemeAccepted(
    val id: String,
)
