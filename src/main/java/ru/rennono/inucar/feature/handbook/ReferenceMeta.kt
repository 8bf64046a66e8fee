package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Метаданные архива с версией справочника. */
@Serializable
internal data class ReferenceMeta(
    @SerialName("версия") val version: Long,
)
