/*
 * Renders the detailing passport page from a JSON record, reading its fields through the array,
 * int, text and instant helpers and wrapping each section in a ServiceCard. The warranty and note
 * cards appear only when their fields carry data, while the areas card and the trailing storage
 * hint always render.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage

// Page body of a detailing passport: summary, treated areas by group, warranty,
// attachments, the optional note and the storage hint.
@Composable
internal fun ColumnScope.DetailingPassportContent(
    record: JsonObject,
    date: LocalDate,
    chosen: ZoneId,
    books: ServiceBooks,
    context: BookRow,
    language: AppLanguage,
) {
    DetailingRecordSummary(record, date, chosen)

    // Areas are matched by enum constant name, so record entries naming no DetailArea are dropped
    // without notice.
    val recordAreas = record.array("areas").map { it.jsonPrimitive.content }.toSet()
    ServiceCard(R.string.service_detail_record_areas) {
        if (recordAreas.isEmpty()) ServiceNote(stringResource(R.string.service_detail_no_areas))
        // Output follows DetailGroup and DetailArea declaration order, not the record's order, and
        // groups with no matching area get no heading.
        DetailGroup.entries.forEach { group ->
            val groupAreas = DetailArea.entries.filter { it.group == group && it.name in recordAreas }
            if (groupAreas.isNotEmpty()) {
                ServiceHeading(group.title)
                groupAreas.forEach { Text(stringResource(it.title)) }
            }
        }
    }

    val warranty = record.int("warrantyMonths")
    val warrantyNumber = record.text("warrantyNumber").orEmpty()
    // The card appears if either months or a non-empty number exists, for example a number without
    // months.
    if (warranty != null || warrantyNumber.isNotEmpty()) {
        ServiceCard(R.string.service_detail_warranty) {
            if (warranty != null) Text(stringResource(R.string.service_months, warranty))
            // The end date line is shown only when warrantyEnd returns a value.
            warrantyEnd(record.instant("performedAt"), warranty, chosen)?.let { Text(stringResource(R.string.service_detail_until, it.displayDate(language))) }
            if (warrantyNumber.isNotEmpty()) Text(warrantyNumber)
            ServiceNote(stringResource(R.string.service_detail_warranty_note))
        }
    }

    ServiceAttachments(books, detailingList, context, true)

    // A whitespace-only note counts as absent, so no empty card is drawn.
    val note = record.text("note")?.takeIf { it.isNotBlank() }
    if (note != null) ServiceCard(R.string.service_note) { Text(note) }
    ServiceNote(stringResource(R.string.service_detail_storage))
}
