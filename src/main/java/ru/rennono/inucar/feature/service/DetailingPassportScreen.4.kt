/*
 * Turns detailing records, held as JSON objects, and their coverage terms into the texts, colors
 * and small composables of the detailing passport screen. coverage() builds a record's term
 * through detailingTerm, and the term's status then selects the headline, the badge text and the
 * badge color. coverageColor is shared by the badge and any other caller. The overdue note reads
 * renewals from detailingRenewals. lifetimeSpan formats the ranges listed in LifetimeCoatings as
 * months or years.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject
import kotlin.ranges.IntRange
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Picks the headline by status. NoDate and Today use fixed strings, and NoLifetime says how long
 * ago the work was done. Every other status counts whole months, or days when under a month,
 * between today and the end date.
 */
@Composable
internal fun detailingCoverageHeadline(
    term: CoverageTerm,
    performedDate: LocalDate?,
    today: LocalDate,
): String = when (term.status) {
    Coverage.NoDate -> stringResource(R.string.service_detail_no_date)
    Coverage.NoLifetime -> {
        // A null performedDate counts as 0 months, and so does a date in the future, so both read
        // as this month.
        val months = performedDate
            ?.let { ChronoUnit.MONTHS.between(it, today).toInt() }
            ?: 0
        if (months <= 0) {
            stringResource(R.string.service_detail_this_month)
        } else {
            stringResource(
                R.string.service_detail_made_ago,
                pluralStringResource(R.plurals.service_month_count, months, months),
            )
        }
    }
    Coverage.Today -> stringResource(R.string.service_detail_ends_today)
    else -> {
        // Statuses that reach this branch must carry an end date, or checkNotNull throws
        // IllegalStateException.
        val until = checkNotNull(term.until)
        // Putting the earlier date first keeps both counts non-negative: Expired runs from the end
        // date up to today, and the rest run from today up to the end date.
        val (from, to) = if (term.status == Coverage.Expired) until to today else today to until
        val daysBetween = ChronoUnit.DAYS.between(from, to).toInt()
        val months = ChronoUnit.MONTHS.between(from, to).toInt()
        // Example: with an end date of 2024-03-10 and today 2024-01-25 there are 45 days but 1
        // whole month, so the headline shows 1 month.
        val amount = if (months > 0) {
            pluralStringResource(R.plurals.service_month_count, months, months)
        } else {
            pluralStringResource(R.plurals.service_detail_day_count, daysBetween, daysBetween)
        }
        stringResource(
            if (term.status == Coverage.Expired) R.string.service_detail_expired_ago
            else R.string.service_detail_left,
            amount,
        )
    }
}

/** The record's place name, or the title of its place kind when the name is empty. */
@Composable
internal fun detailingPlaceLabel(item: JsonObject): String? {
    // When detailingRecordPlace gives null, the label is null too.
    val place = detailingRecordPlace(
        rawPlace = item.text("place"),
        rawName = item.text("placeName"),
    ) ?: return null
    return place.name.ifEmpty { stringResource(place.place.title) }
}

/** The cost in rubles, grouped; null when it is not set or not positive. */
@Composable
internal fun detailingCostLabel(item: JsonObject): String? =
    item.int("costRubles")?.takeIf { it > 0 }?.let {
        // it.grouped() formats the amount before it fills the rubles string.
        stringResource(R.string.service_rubles, it.grouped())
    }

@Composable
internal fun DetailingLifetimeTable() {
    ServiceCard(title = R.string.service_detail_lifetime_table) {
        // Rows keep the order of LifetimeCoatings.
        LifetimeCoatings.forEachIndexed { index, coating ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(coating.title),
                    color = InUCarPalette.tertiaryText,
                    style = InUCarType.body,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = lifetimeSpan(coating.months),
                    color = InUCarPalette.gold,
                    style = InUCarType.label,
                )
            }
            // Dividers go between rows only, never after the last one.
            if (index < LifetimeCoatings.lastIndex) LineDivider()
        }
    }
}

@Composable
internal fun coverageColor(coverage: Coverage): Color = when (coverage) {
    // Active, NoDate, NoLifetime and any other status not listed fall to secondary text.
    Coverage.Today, Coverage.Soon -> InUCarPalette.gold
    Coverage.Expired -> InUCarPalette.danger
    else -> InUCarPalette.secondaryText
}

@Composable
internal fun CoverageBadge(coverage: Coverage) {
    val label = when (coverage) {
        Coverage.Today -> R.string.service_detail_today
        Coverage.Expired -> R.string.service_detail_expired
        Coverage.Soon -> R.string.service_detail_soon
        Coverage.Active -> R.string.service_detail_active
        else -> return
    }
    Text(
        text = stringResource(label),
        color = coverageColor(coverage),
        style = InUCarType.label,
    )
}

/**
 * A note on the first overdue renewal, with a count of the other overdue ones appended.
 * Null when nothing is overdue.
 */
@Composable
fun DetailingOverdueNote(
    rows: List<BookRow>,
    today: LocalDate,
    zone: ZoneId,
): String? {
    // takeWhile stops at the first renewal that is not overdue, so overdue entries after it are
    // not counted.
    val overdue = detailingRenewals(rows, today, zone).takeWhile { it.until < today }
    val first = overdue.firstOrNull() ?: return null
    val line = stringResource(
        R.string.service_detail_rem_overdue,
        detailTitle(first.row.item),
        first.until.displayDate(currentServiceLanguage()),
    )
    // Example: three overdue renewals give the note on the first plus a plural for 2 more.
    val more = overdue.size - 1
    return if (more == 0) line
    else line + " " + pluralStringResource(R.plurals.service_detail_rem_more_overdue, more, more)
}

/** A lifetime range in months as a label; shown in years when both ends are whole years. */
@Composable
internal fun lifetimeSpan(months: IntRange?): String {
    if (months == null) return stringResource(R.string.service_detail_lifetime_no_span)
    // Years are used only when the low end is at least 12 and both ends divide by 12. For example,
    // 24..36 shows 2–3 years, while 12..18 and 6..12 stay in months.
    val inYears = months.first >= 12 && months.first % 12 == 0 && months.last % 12 == 0
    val divisor = if (inYears) 12 else 1
    val low = months.first / divisor
    val high = months.last / divisor
    // Only the high end carries the unit word, and it also picks the plural form.
    val tail = pluralStringResource(
        if (inYears) R.plurals.service_years else R.plurals.service_month_count,
        high,
        high,
    )
    // Equal ends show one amount, for example 24..24 gives 2 years.
    return if (low == high) tail else "$low–$tail"
}

/** Where this record's coverage stands on [today]. */
fun JsonObject.coverage(today: LocalDate, zone: ZoneId): CoverageTerm = detailingTerm(
    kind = detailKind(),
    date = this.instant("performedAt"),
    months = this.int("lifetimeMonths"),
    today = today,
    zone = zone,
)

/** Kind is stored as an enum name; null when it matches no known kind. */
internal fun JsonObject.detailKind(): DetailKind? =
    DetailKind.entries.firstOrNull { it.name == text("kind") }

/** A free-text title wins; otherwise the name of the kind of work. */
@Composable
internal fun detailTitle(item: JsonObject): String =
    item.text("product").takeUnless { it.isNullOrBlank() }
        ?: stringResource(item.detailKind()?.title ?: R.string.service_detail_unknown_kind)
