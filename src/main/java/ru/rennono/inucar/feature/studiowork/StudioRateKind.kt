package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/** The kind of a pay rate and the upper limit of its value. */
@Serializable
enum class StudioRateKind(val limit: Long) {
    /**
     * Upper limits: 100 for percent, 100,000,000 for fixed.
     */
    percent(100L), fixed(100_000_000L)
}
