/*
 * Serializable month-and-price record; the analog count defaults to null when absent.
 */
package ru.rennono.inucar.feature.garage

import kotlinx.serialization.Serializable

@Serializable
data class MarketPriceMonth(
    val month: String,
    val priceRub: Long,
    val analogCount: Int? = null,
)
