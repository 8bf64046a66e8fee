package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/**
 * Услуга студии. [priceRubles] — цена в рублях, null — цена не указана.
 */
@Serializable
data class StudioService(
    val id: String,
    val group: StudioServiceGroup,
    val name: String,
    val priceRubles: Long? = null,
    val isFromPrice: Boolean = false,
)
