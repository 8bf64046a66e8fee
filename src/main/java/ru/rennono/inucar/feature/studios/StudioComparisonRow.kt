package ru.rennono.inucar.feature.studios

import androidx.annotation.StringRes

/** One row of the compare screen: label plus a per-tier coverage mark. */
data class StudioComparisonRow(
    @param:StringRes val title: Int,
    val coverage: StudioCoverage,
    /** Optional extra line shown under the label. */
    @param:StringRes val note: Int? = null,
)
