package ru.rennono.inucar.feature.dossier

import java.time.YearMonth

/** Monthly Classic price point. Count may be null. */
data class ClassicMarketMonth(
    val month: YearMonth,
    val price: Long,
    val count: Int?,
) {
    /**
     * A null count is never thin; only a Low sampleConfidence result is.
     */
    val thin: Boolean get() = count?.let(::sampleConfidence) == ClassicMarketConfidence.Low
}
