package ru.rennono.inucar.feature.dossier

import java.time.Instant

import ru.rennono.inucar.feature.garage.MarketSpread

/**
 * Result of a Classic market capture.
 */
data class ClassicMarketValuation(
    val price: Long,
    val count: Int,
    val confidence: ClassicMarketConfidence,
    val receivedAt: Instant?,
    val asOf: Instant?,
    val bounds: MarketSpread?,
    val history: List<ClassicMarketMonth>,
) {
    /** Position of the price within [low, high], clamped to 0..1. */
    val marker: Double?
        get() = bounds?.let { b ->
            if (b.low == b.high) 0.5
            else ((price - b.low).toDouble() / (b.high - b.low).toDouble()).coerceIn(0.0, 1.0)
        }

    /** Percent change from the first to the last month, or null with fewer than two months. */
    val changePercent: Double?
        get() {
            // Takes the first and last entries in list order, not sorted by month; middle months
            // are ignored.
            if (history.size < 2) return null
            val start = history.first().price
            // Example: 1,000,000 then 1,100,000 gives 10.0. A zero first price gives Infinity or
            // NaN, not null.
            return (history.last().price - start).toDouble() * 100.0 / start.toDouble()
        }
}
