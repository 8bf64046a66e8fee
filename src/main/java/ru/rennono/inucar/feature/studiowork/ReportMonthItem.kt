/*
 * Draws one month as a filter chip that is marked active when it equals selected and reports taps
 * through onSelect. The chip carries the month's content description while the label's semantics
 * are cleared, so screen readers get one description per chip. The description and the click
 * handler are remembered and rebuilt only when their inputs change.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import java.time.YearMonth
import java.util.Locale
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette

@Composable
internal fun LazyItemScope.ReportMonthItem(
    items: List<YearMonth>,
    index: Int,
    selected: YearMonth,
    locale: Locale,
    onSelect: (YearMonth) -> Unit,
) {
    // Throws if index is outside items.
    val month = items[index]
    val active = month == selected
    val description = remember(month, locale) { ReportMonthDescription(month, locale) }
    // selected is a key because ReportMonthSelect copies it; a stale copy would compare taps
    // against the old selection.
    val onClick = remember(month, selected, onSelect) {
        ReportMonthSelect(
            month = month,
            selected = selected,
            onSelect = onSelect,
        )
    }
    FilterChip(
        selected = active,
        onClick = onClick,
        label = { ReportMonthLabel(month, locale) },
        modifier = Modifier
            .heightIn(min = InUCarLayout.minimumTarget)
            .testTag("studio-report-month-${month}")
            .semantics(mergeDescendants = false, properties = description),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = active,
            selectedBorderColor = InUCarPalette.gold,
        ),
    )
}
