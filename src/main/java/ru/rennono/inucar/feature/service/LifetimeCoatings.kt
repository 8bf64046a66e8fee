package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette

/** A row of the coatings lifetime table: the coating and how many months it usually lasts. */
internal data class LifetimeCoating(@StringRes val title: Int, val months: IntRange?)

internal val LifetimeCoatings = listOf(
    LifetimeCoating(R.string.expenses_detailing_paint, 60..120),
    LifetimeCoating(R.string.expenses_detailing_color, 36..60),
    LifetimeCoating(R.string.expenses_detailing_tint, 60..120),
    LifetimeCoating(R.string.expenses_detailing_armor, 12..24),
    LifetimeCoating(R.string.expenses_detailing_body, 12..36),
    LifetimeCoating(R.string.expenses_detailing_glass, 6..12),
    LifetimeCoating(R.string.expenses_detailing_wheels, 12..24),
    LifetimeCoating(R.string.expenses_detailing_leather, 3..6),
    LifetimeCoating(R.string.expenses_detailing_polishing, null),
)

/** The thin separator between table rows. */
@Composable
internal fun LineDivider() {
    HorizontalDivider(color = InUCarPalette.separator)
}
