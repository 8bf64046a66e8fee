package ru.rennono.inucar.feature.studios

import kotlinx.serialization.Serializable

/** Обёртка ответа поиска: `{"studios": [...]}`. */
@Serializable
data class StudioSearchResponse(
    val studios: List<PublicStudio>,
)
