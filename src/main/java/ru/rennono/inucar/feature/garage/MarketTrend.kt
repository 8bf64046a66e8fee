/*
 * Serializable market trend pairing a display label with an optional code, from which direction
 * derives a Rising, Falling or Neutral value.
 */
package ru.rennono.inucar.feature.garage

import kotlinx.serialization.Serializable

@Serializable
data class MarketTrend(
    val label: String,
    /** Код направления; без него направление выводится из `label`. */
    val code: String? = null,
) {
    /**
     * A non-null unrecognised code yields Neutral without reading the label.
     */
    val direction: MarketTrendDirection
        get() = when (code) {
            "rising" -> MarketTrendDirection.Rising
            "falling" -> MarketTrendDirection.Falling
            // Trimming and lowercasing lets " Рост " match Rising.
            null -> when (label.trim().lowercase()) {
                "цена растёт", "рост", "растёт", "rising" -> MarketTrendDirection.Rising
                "цена падает", "цена снижается", "снижение", "снижается", "падает",
                "falling" -> MarketTrendDirection.Falling
                else -> MarketTrendDirection.Neutral
            }
            else -> MarketTrendDirection.Neutral
        }
}
