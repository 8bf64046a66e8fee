/*
 * Serializable service entry with a name, an optional price read from "price_rubles" and an
 * "is_from" flag that defaults to false.
 */
package ru.rennono.inucar.feature.studios

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StudioService(
    val name: String,
    @SerialName("price_rubles") val priceRubles: Int? = null,
    @SerialName("is_from") val isFrom: Boolean = false,
)
