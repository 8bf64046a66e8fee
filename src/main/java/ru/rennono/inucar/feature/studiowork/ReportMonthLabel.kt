/*
 * Shows the short month name from studioMonthName in the support text style.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import java.time.YearMonth
import java.util.Locale
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun ReportMonthLabel(
    month: YearMonth,
    locale: Locale,
) {
    Text(
        text = studioMonthName(month, locale),
        modifier = Modifier.clearAndSetSemantics(ReportMonthNoopSemantics),
        style = InUCarType.support,
    )
}
