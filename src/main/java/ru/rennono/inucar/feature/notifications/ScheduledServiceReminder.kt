/*
 * Describes one scheduled reminder by kind, lead, due date and fire time in epoch milliseconds,
 * and matches it against a ReminderPlan to find the window it still belongs to.
 */
package ru.rennono.inucar.feature.notifications

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import ru.rennono.inucar.feature.service.sameVehicle

internal data class ScheduledServiceReminder(
    val kind: ReminderKind,
    val lead: Int,
    val due: LocalDate,
    val fire: Long,
    val selection: ReminderSelection,
    val plannedAt: Instant? = null
) {
    /**
     * Service reminders use plannedAt when it is set and fall back to now; every other kind uses
     * now.
     */
    fun calculationTime(now: Instant): Instant =
        if (kind == ReminderKind.Service) plannedAt ?: now else now

    /**
     * Returns null unless vehicle, schedule edition and record id match the plan's selection and
     * currentReminderTrigger accepts due, lead and fire in the zone.
     */
    fun currentWindow(plan: ReminderPlan, zone: ZoneId): ReminderWindow? =
        if (
            sameVehicle(selection.vehicleId, plan.selection.vehicleId) &&
            selection.scheduleEdition == plan.selection.scheduleEdition &&
            selection.recordId == plan.selection.recordId &&
            currentReminderTrigger(due, lead, fire, zone)
        ) {
            plan.windows.find { window ->
                window.kind == kind && window.lead == lead &&
                    window.due == due && window.fire.toEpochMilli() == fire
            }
        } else {
            null
        }
}
