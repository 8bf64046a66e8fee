/*
 * Groups comparison rows under one heading string resource.
 */
package ru.rennono.inucar.feature.studios

import androidx.annotation.StringRes

data class StudioComparisonSection(
    @param:StringRes val title: Int,
    val rows: List<StudioComparisonRow>,
)
