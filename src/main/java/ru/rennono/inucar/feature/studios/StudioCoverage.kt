package ru.rennono.inucar.feature.studios

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** Per-tier availability of a compared item, as the label shown for each tier. */
enum class StudioCoverage(
    @param:StringRes val lite: Int,
    @param:StringRes val standard: Int,
    @param:StringRes val max: Int,
) {
    /** All three tiers carry it. */
    All(R.string.studios_compare_yes, R.string.studios_compare_yes, R.string.studios_compare_yes),

    /** Standard/Max only. */
    Standard(R.string.studios_compare_no, R.string.studios_compare_yes, R.string.studios_compare_yes),

    /** Max only. */
    Max(R.string.studios_compare_no, R.string.studios_compare_no, R.string.studios_compare_yes),

    /** Max only, marked as extra. */
    Extra(R.string.studios_compare_no, R.string.studios_compare_no, R.string.studios_compare_extra),
}
