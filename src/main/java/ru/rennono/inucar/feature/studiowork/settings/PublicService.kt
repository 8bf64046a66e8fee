/*
 * Serializable service entry with a name, an optional ruble price and an is_from flag.
 */
package ru.rennono.inucar.feature.studiowork.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent price_rubles or is_from keys decode as null and false.
 */
@Serializable
data class PublicService(
    val name: String,
    @SerialName("price_rubles") val priceRubles: Long? = null,
    @SerialName("is_from") val isFrom: Boolean = false,
)
