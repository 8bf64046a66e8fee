/*
 * Renders the service log body as one column: an introduction, then either an empty-state card
 * whose action calls onAdd, or the next-service, mileage and history cards. The screen switches by
 * writing a route string ("plan", "mileage" or "visit") into the shared page state. A visit row
 * writes openVisitId before page so that the visit screen has its id when it opens. Delete only
 * stores deleteVisitId, and it is ignored while a mutation runs.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AppLanguage
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarStateLayout
import ru.rennono.inucar.ui.design.InUCarType

// Draws the schedule introduction, either an empty-state card or the next-service,
// mileage and history cards, and the save error and storage notes.
@Composable
internal fun ColumnScope.ServiceContent(
    schedule: ServiceSchedule?,
    visits: List<ServiceVisit>,
    next: NextService,
    plan: ServicePlan,
    today: LocalDate,
    zone: ZoneId,
    page: MutableState<String>,
    mutation: ServiceMutation,
    footer: @Composable () -> Unit,
    onAdd: () -> Unit,
    step: ServiceStep,
    openVisitId: MutableState<String?>,
    deleteVisitId: MutableState<String?>,
    lang: AppLanguage
) {
    ServiceLogIntroduction(schedule)
    if (visits.isEmpty()) InUCarCard(Modifier.fillMaxWidth()) {
        InUCarState(
            InUCarStateKind.Empty,
            stringResource(R.string.service_log_empty),
            message = stringResource(R.string.service_log_empty_message),
            layout = InUCarStateLayout.Card,
            action = InUCarStateAction(stringResource(R.string.service_first_to), onAdd)
        )
    } else {
        ServiceCard(R.string.service_next) {
            ServiceDueDetails(next)
            ServiceStepDetails(step, schedule)
            ServiceAction(R.string.service_change_step) { page.value = "plan" }
        }
        // Picks at most one hint for the mileage card. With no target km, an "interval" plan,
        // intervalKm of 10000 and no mileage on the first visit in the list, the anchor hint wins.
        // A known target without an estimate asks for mileage; anything else gives null.
        val need = if (next.targetKm == null && plan.mode == "interval" &&
            plan.intervalKm > 0 && visits.first().mileageKm == null
        ) {
            R.string.service_missing_anchor_km
        } else {
            if (next.targetKm != null && next.estimate == null)
                R.string.service_need_mileage else null
        }
        ServiceMileageCard(next, today, zone, need) { page.value = "mileage" }
        ServiceCard(R.string.service_history) {
            // Visits without a cost count as 0, and each cost is widened to Long before summing.
            val money = visits.sumOf { v -> v.costRubles?.toLong() ?: 0L }
            var summary = pluralStringResource(R.plurals.service_record_count, visits.size, visits.size)
            // The total is added only when positive, so a log with no costs shows just the record
            // count.
            if (money > 0) summary = stringResource(R.string.service_history_total, summary, money.grouped())
            ServiceNote(summary)
            val workNames = stringArrayResource(R.array.service_work_names)
            visits.forEachIndexed { index, visit ->
                if (index > 0) HorizontalDivider()
                // Keying by visit id keeps each row's composition state with its visit when rows
                // are removed or reordered.
                key(visit.id) {
                    // The first lambda opens the visit; the second requests deletion.
                    ServiceHistoryRow(
                        {
                            openVisitId.value = visit.id
                            page.value = "visit"
                        },
                        { if (!mutation.running) deleteVisitId.value = visit.id }
                    ) {
                        // Numbers run down from the list size: for three visits, the rows read 3,
                        // 2, 1.
                        Text(
                            visitTitle(visits.size - index),
                            style = InUCarType.heading
                        )
                        // Mileage is left out when unknown; the date is the performed instant
                        // converted to the given zone.
                        val meta = listOfNotNull(
                            visit.mileageKm?.let { km ->
                                stringResource(
                                    R.string.service_kilometers, km.grouped()
                                )
                            },
                            visit.performedAt.atZone(zone).toLocalDate().displayDate(lang)
                        ).joinToString(" · ")
                        ServiceNote(meta)
                        // Work codes map by their position in serviceWorks to the localized names.
                        // An unknown code gives index -1, so getOrNull drops it. A blank note is
                        // also dropped.
                        val works = visit.works.mapNotNull { raw ->
                            workNames.getOrNull(serviceWorks.indexOf(raw))
                        } + listOfNotNull(visit.note.ifBlank { null })
                        if (works.isNotEmpty()) Text(works.joinToString(" · "))
                        val cost = visit.costRubles?.let {
                            stringResource(
                                R.string.service_rubles, it.grouped()
                            )
                        }
                        val details = listOfNotNull(
                            visit.place.ifBlank { null }, cost
                        ).joinToString(" · ")
                        // Place and cost are shown only if at least one is present.
                        if (details.isNotBlank()) ServiceNote(details)
                        val files = visit.attachments.size
                        // The document count appears only when the visit has attachments.
                        if (files > 0) Text(
                            pluralStringResource(
                                R.plurals.service_document_count, files, files
                            )
                        )
                    }
                }
            }
        }
    }
    // The save error, footer and storage note are drawn in both branches.
    ServiceSaveError(mutation)
    footer()
    ServiceNote(stringResource(R.string.service_log_storage))
}
