/*
 * Semantics block that sets a chip's content description to studioMonthTitle for the stored month
 * and locale.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import java.time.YearMonth
import java.util.Locale

internal class ReportMonthDescription(
    private val month: YearMonth,
    private val locale: Locale,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(props: SemanticsPropertyReceiver) {
        props.contentDescription = studioMonthTitle(month, locale)
    }
}
