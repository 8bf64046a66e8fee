/*
 * Renders the detailing passport part of a service book. detailingSummary covers all rows: record
 * and coverage counts, the latest date, the next renewal and the total spent. DetailingJournalRow
 * shows one JSON record: a title, its areas, date and mileage, a coverage headline, and place and
 * cost. detailingConfirm clears the pending prompt, then removes the record through the shared
 * mutation. Dates are converted with the given zone and formatted for the current language.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun detailingSummary(
    rows: List<BookRow>,
    coverages: List<CoverageTerm>,
    renewal: DetailingRenewal?,
    language: AppLanguage,
    zone: ZoneId
) {
    // The counts are all rows, then Active coverages, then Soon and Today together, then Expired
    // coverages.
    Text(
        stringResource(
            R.string.service_detail_summary_counts,
            rows.size,
            coverages.count { it.status == Coverage.Active },
            coverages.count { it.status == Coverage.Soon || it.status == Coverage.Today },
            coverages.count { it.status == Coverage.Expired }
        )
    )
    // Only the first row's performedAt is read; the note is skipped if there are no rows or the
    // field is missing.
    rows.firstOrNull()?.item?.instant("performedAt")?.let { performed ->
        ServiceNote(
            stringResource(
                R.string.service_detail_latest,
                performed.atZone(zone).toLocalDate().displayDate(language)
            )
        )
    }
    // The renewal is split into its row and date; a record with no known detail kind falls back to
    // a generic kind label.
    renewal?.let { (row, date) ->
        ServiceNote(
            stringResource(
                R.string.service_detail_renewal,
                stringResource(row.item.detailKind()?.title ?: R.string.service_detail_unknown_kind),
                date.displayDate(language)
            )
        )
    }
    // A missing cost counts as zero, and the sum is a Long so large totals don't overflow; costs
    // 12000 and null give 12000.
    val spent = rows.sumOf { (it.item.int("costRubles") ?: 0).toLong() }
    // The total is hidden when nothing was spent.
    if (spent > 0L) {
        Text(
            stringResource(R.string.service_rubles, spent.grouped()),
            style = InUCarType.dataMedium
        )
    }
}

private fun detailingConfirm(
    mutation: ServiceMutation,
    pending: MutableState<String?>,
    books: ServiceBooks,
    row: BookRow,
    feedback: HapticFeedback,
    onConfirm: () -> Unit,
    current: MutableState<String?>
) {
    // The pending value is cleared before the removal starts.
    pending.value = null
    // The follow-up block plays confirm haptics, and the id check below ignores case.
    mutation.run({ detailingPassportRemove(books, row) }) {
        feedback.performHapticFeedback(HapticFeedbackType.Confirm)
        // Только если выбрана всё та же запись.
        if (row.id.equals(current.value, ignoreCase = true)) onConfirm()
    }
}

@Composable
internal fun DetailingJournalRow(item: JsonObject, titleRes: Int, date: LocalDate, zone: ZoneId) {
    val product = item.text("product").orEmpty()
    val language = currentServiceLanguage()
    // Unknown area names are dropped; every title after the first is lowercased in the language's
    // locale, giving something like "Hood, doors".
    val areas = item.array("areas").mapNotNull { value ->
        DetailArea.entries.firstOrNull { it.name == value.jsonPrimitive.content }
            ?.let { stringResource(it.title) }
    }.mapIndexed { index, value ->
        if (index == 0) value else value.lowercase(language.formatLocale)
    }.joinToString(", ")
    val performed = item.instant("performedAt")?.atZone(zone)?.toLocalDate()
    val performedText = performed?.displayDate(language)
    // The helper returns the title and its source, which decides what is repeated below.
    val title = detailingRowTitle(stringResource(titleRes), product, areas, performedText)
    Text(title.title, style = InUCarType.heading)
    // Области отдельной строкой, если заголовок взят не из них.
    if (areas.isNotBlank() && title.source != DetailingTitleSource.Areas) {
        ServiceNote(areas)
    }
    // The date is left out here when it already serves as the title; mileage is grouped and joined
    // with " · ".
    val meta = listOfNotNull(
        performedText?.takeIf { title.source != DetailingTitleSource.Date },
        item.int("mileageKm")?.let { stringResource(R.string.service_kilometers, it.grouped()) }
    ).joinToString(" · ")
    if (meta.isNotBlank()) ServiceNote(meta)
    // Coverage is worked out against the given date in the zone, and its status picks the text
    // colour.
    val coverage = item.coverage(date, zone)
    Text(
        detailingCoverageHeadline(coverage, performed, date),
        color = coverageColor(coverage.status)
    )
    // Место и стоимость одной строкой.
    val place = listOfNotNull(detailingPlaceLabel(item), detailingCostLabel(item)).joinToString(" · ")
    if (place.isNotBlank()) ServiceNote(place)
}
