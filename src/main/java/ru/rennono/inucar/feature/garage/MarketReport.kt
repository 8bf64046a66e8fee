package ru.rennono.inucar.feature.garage

import kotlinx.serialization.Serializable

/**
 * Defaults let responses omitting these fields still decode.
 */
@Serializable
data class MarketReport(
    val status: String,
    val priceRub: Long? = null,
    val asOf: String,
    val analogCount: Int = 0,
    val minRub: Long? = null,
    val maxRub: Long? = null,
    val lowRub: Long? = null,
    val highRub: Long? = null,
    val confidence: String? = null,
    val noteText: String? = null,
    val bandText: String? = null,
    val headlineText: String? = null,
    val trend: MarketTrend? = null,
    val searchUrl: String? = null,
    val history: List<MarketPriceMonth>? = null,
) {
    /**
     * Диапазон цен ответа: либо min–max, либо low–high.
     * null — корректного диапазона нет.
     */
    val spread: MarketSpread?
        get() {
            val mn = minRub
            val mx = maxRub
            // min–max wins over low–high; a pair with an end missing, a lower end at or below
            // zero, or equal ends (500000–500000) falls through to the next check.
            if (mn != null && mx != null && mn > 0 && mn < mx) {
                // The flag is true here and false below, recording which pair was used.
                return MarketSpread(mn, mx, true)
            }
            val lo = lowRub
            val hi = highRub
            if (lo != null && hi != null && lo > 0 && lo < hi) {
                return MarketSpread(lo, hi, false)
            }
            return null
        }

    /** Ответ по объявлениям: статус `ok` или `not_enough`. */
    val isListingAnswer: Boolean
        get() = status == "ok" || status == "not_enough"

    /** Точечная цена, если статус `ok` и она > 0, иначе null. */
    val numericPrice: Long?
        get() = priceRub?.takeIf { status == "ok" && it > 0 }
}
