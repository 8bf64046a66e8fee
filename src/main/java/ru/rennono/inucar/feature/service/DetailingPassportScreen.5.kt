/*
 * Renders one service record, read from a JSON object, as a card. The coverage term is computed
 * against the given today and zone. That term decides the headline, its colour, the until or since
 * note, and whether the record is marked as typical or entered. The same strings feed both the
 * visible rows and one comma-joined description that replaces the children's semantics.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

// Summary card of a single service record: kind, title, coverage term, date, mileage, place
// and cost. The whole card is read out by accessibility services as one joined description.
@Composable
internal fun DetailingRecordSummary(item: JsonObject, today: LocalDate, zone: ZoneId) {
    val language = currentServiceLanguage()
    val kind = item.detailKind()
    val category = stringResource(kind?.title ?: R.string.service_detail_unknown_kind)
    val title = detailTitle(item)
    val term = item.coverage(today = today, zone = zone)
    // The performed instant becomes a calendar date in the caller's zone. It is null when
    // "performedAt" is absent, and then the date fact is null too.
    val dateObject = item.instant("performedAt")?.atZone(zone)?.toLocalDate()
    val headline = detailingCoverageHeadline(term, dateObject, today)
    val date = dateObject?.let { it.displayDate(language) }
    val mileageValue = item.int("mileageKm")
    val distance = mileageValue?.let { stringResource(R.string.service_kilometers, it.grouped()) }
    val place = detailingPlaceLabel(item)
    val cost = detailingCostLabel(item)
    // The spoken mileage uses the plural resource with the raw count. The visible distance instead
    // uses the grouped kilometre string.
    val when_ = detailingSpokenWhen(
        kind,
        date,
        item.int("mileageKm")?.let { pluralStringResource(R.plurals.service_care_kilometer_count, it, it) },
    )
    // A status note exists only when the term has an end date. Expired picks the "since" wording;
    // every other status picks "until".
    val status = if (term.until != null) {
        stringResource(
            if (term.status == Coverage.Expired) {
                R.string.service_detail_expired_since
            } else {
                R.string.service_detail_applied_until
            },
            term.until.displayDate(language),
        )
    } else {
        null
    }
    // The origin label and its note follow the same end-date rule, and term.typical selects the
    // catalog wording over the entered one.
    val origin = term.until?.let {
        stringResource(if (term.typical) R.string.service_detail_typical else R.string.service_detail_entered)
    }
    val originNote = term.until?.let {
        stringResource(
            if (term.typical) R.string.service_detail_origin_catalog_note else R.string.service_detail_origin_entered_note,
        )
    }

    // Null parts are dropped. The title is skipped when it equals the category, so it is not
    // spoken twice. The headline is lowercased with the language's locale so it reads
    // mid-sentence.
    val talkBack = listOfNotNull(
        category,
        if (title != category) title else null,
        when_,
        headline.lowercase(language.formatLocale),
        status,
        origin,
        originNote,
        place,
        cost,
    ).joinToString(", ")
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        // clearAndSetSemantics hides every child Text from accessibility, so only talkBack is
        // announced.
        Column(
            modifier = Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = talkBack },
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        ) {
            // When category and title match, the generic kicker is shown instead.
            Text(
                text = if (category == title) {
                    stringResource(R.string.service_detail_kicker)
                } else {
                    category
                }.uppercase(language.formatLocale),
                style = InUCarType.stamp,
                color = InUCarPalette.gold,
            )
            Text(title, style = InUCarType.display)
            Text(headline, style = InUCarType.dataLarge, color = coverageColor(term.status))
            if (status != null) {
                ServiceNote(status)
            }
            if (origin != null) {
                Text(origin, style = InUCarType.label, color = InUCarPalette.gold)
            }
            if (originNote != null) {
                ServiceNote(originNote)
            }
            // A NoLifetime term has no end date and therefore no status note, so the performed
            // date is stated on its own.
            if (term.status == Coverage.NoLifetime && date != null) {
                ServiceNote(stringResource(R.string.service_detail_performed_on, date))
            }
            DetailingFactLine(date, distance, true)
            DetailingFactLine(place, cost)
        }
    }
}
