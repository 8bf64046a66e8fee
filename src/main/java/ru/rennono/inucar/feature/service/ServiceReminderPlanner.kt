/*
 * Turns a vehicle's service records into reminder touches and notification windows. Each touch
 * fires at 10:00 local time, 30, 7 or 0 days before a due date. calculateReminders picks either
 * the earliest detailing renewal that still has touches, or the next service date. For a service
 * date it adds an estimate of remaining km and a stale-mileage flag. The book-based
 * serviceReminderWindows maps those results to ReminderWindow values. The record-based overload
 * decodes records into a book when it can, and otherwise uses the record-based builders from the
 * notifications package.
 */
package ru.rennono.inucar.feature.service

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.notifications.CoverageKind
import ru.rennono.inucar.feature.notifications.ReminderKind
import ru.rennono.inucar.feature.notifications.ReminderWindow
import ru.rennono.inucar.feature.notifications.detailingReminder
import ru.rennono.inucar.feature.notifications.serviceReminder

/**
 * Only Service reminders also need documentsAllowed; every other family needs just enabled and
 * canNotify.
 */
fun reminderAllowed(
    family: ReminderFamily,
    enabled: Boolean,
    canNotify: Boolean,
    documentsAllowed: Boolean
): Boolean = enabled && canNotify && (family != ReminderFamily.Service || documentsAllowed)

fun reminderTouches(
    until: LocalDate,
    now: Instant,
    zone: ZoneId,
    includeElapsedToday: Boolean = false
): List<ReminderTouch> = listOf(30, 7, 0).mapNotNull { lead ->
    val day = until.minusDays(lead.toLong())
    // With lead 7, the touch fires at 10:00 in zone, seven days before until.
    val fire = day.atTime(10, 0).atZone(zone).toInstant()
    // A touch that has already passed is kept only when includeElapsedToday is set and its day is
    // today in zone, because && binds tighter than ||.
    if (fire > now || includeElapsedToday && day == now.atZone(zone).toLocalDate()) ReminderTouch(lead, fire, until) else null
}

/**
 * Sorts candidates by due date, earliest first, and returns the first one that still has touches,
 * or null if none does. Only the candidate whose due date equals keepElapsedDue keeps a touch that
 * passed earlier today.
 */
fun detailingReminder(
    candidates: List<Pair<DetailKind, LocalDate>>,
    now: Instant,
    zone: ZoneId,
    keepElapsedDue: LocalDate? = null
): Pair<DetailKind, List<ReminderTouch>>? = candidates.sortedBy { it.second }.firstNotNullOfOrNull { (kind, due) ->
    val touches = reminderTouches(due, now, zone, includeElapsedToday = due == keepElapsedDue)
    if (touches.isEmpty()) null else kind to touches
}

fun detailingDative(title: String): String? {
    val first = title.substringBefore(' ')
    // Ё and ё are listed on their own because their code points lie outside the 'А'..'я' range.
    if (first.isEmpty() || first.any { it !in 'А'..'я' && it != 'Ё' && it != 'ё' }) return null
    val tail = title.drop(first.length)
    val key = first.lowercase()
    return when {
        // Checks the ending in lowercase but builds the result from the original word, so the
        // letter case is kept, and the rest of the title after the first word is appended
        // unchanged.
        key.endsWith('а') || key.endsWith('я') -> first.dropLast(1) + "е" + tail
        // A word ending in ие or ье keeps its и or ь and gets ю in place of the final е.
        key.endsWith("ие") || key.endsWith("ье") -> first.dropLast(1) + "ю" + tail
        // Any other vowel ending, ь or й has no rule here and gives null; a consonant ending gets
        // у appended.
        key.last() in "аяоеёиуыэюьй" -> null
        else -> "${first}у$tail"
    }
}

fun reminderDisplay(
    enabled: Boolean,
    allowed: Boolean,
    hasRecords: Boolean,
    queued: List<ReminderTouch>,
    hasFutureTouches: Boolean
): ReminderDisplay = when {
    !enabled -> ReminderDisplay.Off
    !allowed -> ReminderDisplay.Blocked
    queued.isNotEmpty() -> ReminderDisplay.Scheduled
    !hasRecords -> ReminderDisplay.Waiting
    hasFutureTouches -> ReminderDisplay.Placing
    else -> ReminderDisplay.NoDates
}

fun shouldRequestMileageMark(lead: Int, axis: ServiceAxis, isStale: Boolean): Boolean =
    lead == 30 && axis != ServiceAxis.Date && isStale

/**
 * detailKind is filled only for detailing reminders; remainingKm and staleMileage are filled only
 * for service reminders.
 */
data class ServiceReminder(
    val touch: ReminderTouch,
    val detailKind: DetailKind? = null,
    val remainingKm: Long? = null,
    val staleMileage: Boolean = false,
    val recordId: String? = null
)

fun calculateReminders(
    family: ReminderFamily,
    book: ServiceBook,
    vehicleId: String?,
    mileageKm: Int?,
    schedule: ServiceSchedule?,
    now: Instant,
    zone: ZoneId,
    includeElapsedService: Boolean = false,
    keepElapsedDetailingDue: LocalDate? = null
): List<ServiceReminder> {
    val today = now.atZone(zone).toLocalDate()
    if (family == ReminderFamily.Detailing) {
        val rows = book.items(detailingList, vehicleId)
        for (d in detailingRenewals(rows, today, zone)) {
            // Rows whose kind text matches no DetailKind are skipped, so a later renewal can still
            // win.
            val kind = DetailKind.entries.firstOrNull { it.name == d.row.item.text("kind") } ?: continue
            val touches = reminderTouches(d.until, now, zone, d.until == keepElapsedDetailingDue)
            // Returns at the first renewal that has touches; all of its touches share that row's
            // id.
            if (touches.isNotEmpty()) return touches.map { ServiceReminder(it, kind, null, false, d.row.id) }
        }
        return emptyList()
    }
    val visits = book.items(visitList, vehicleId).map { ServiceVisit.from(it.item) }
    val marks = book.items(mileageList, vehicleId).map { MileageMark.from(it.item) }
    val plan = resolvedPlan(book.plan(vehicleId), schedule)
    val next = nextService(visits, marks, mileageKm, plan, today, zone)
    /**
     * With no soonest date there is nothing to schedule, so the list is empty.
     */
    val due = next.soonestDate ?: return emptyList()
    /**
     * Visits that recorded a mileage count as extra mileage marks when the daily average is worked
     * out.
     */
    val daily = averageDailyMileage(visits.mapNotNull { v -> v.mileageKm?.let { MileageMark(v.performedAt, it) } } + marks, today, zone)
    val latest = next.latestMark
    /**
     * A mark 46 days old is stale; a mark exactly 45 days old is not.
     */
    val stale = latest != null && ChronoUnit.DAYS.between(latest.at.atZone(zone).toLocalDate(), today) > 45
    val recordId = visits.minWithOrNull(visitOrder)?.id
    /**
     * remainingKm is lead times the daily average, rounded. With a lead of 30 and 40.4 km per day
     * it is 1212. A lead of 0 gives 0, which takeIf turns into null.
     */
    return reminderTouches(due, now, zone, includeElapsedService).map {
        ServiceReminder(
            it,
            null,
            if (next.axis == ServiceAxis.Date || daily == null) null else (it.lead * daily).roundToLong().takeIf { km -> km > 0 },
            shouldRequestMileageMark(it.lead, next.axis, stale),
            recordId
        )
    }
}

/**
 * A missing brand or model is passed as an empty string; a null vehicle, info or index gives null.
 */
fun scheduleForVehicle(index: ServiceReferenceIndex?, vehicle: Vehicle?): ServiceSchedule? =
    vehicle?.info?.let { i -> index?.findSchedule(i.brand.orEmpty(), i.modelName.orEmpty()) }

fun serviceReminderWindows(
    kind: ReminderKind,
    records: List<SyncRecord>,
    vehicle: Vehicle?,
    schedule: ServiceSchedule?,
    now: Instant,
    zone: ZoneId,
    keepElapsedDetailingDue: LocalDate? = null
): List<ReminderWindow> {
    val lists = when (kind) {
        ReminderKind.Service -> listOf(visitList, mileageList)
        ReminderKind.Detailing -> listOf(detailingList)
        ReminderKind.Policy -> error("Policy reminders use the documents book")
    }
    val section = lists.first().section
    // Reads meta only from the first record whose kind matches the section of the first list.
    val meta = records.firstOrNull { it.kind == section }?.payload?.get("meta") as? JsonObject
    // Rows listed in the section meta that have no records yet
    val missingRows = lists.any { list ->
        (meta?.get(list.key) as? JsonArray)?.isNotEmpty() == true && records.none { it.kind == list.kind }
    }
    // Plan records or unkeyed rows, which the book can't represent
    val undecodable = records.any { record ->
        record.kind == "service-plans" || lists.any { it.kind == record.kind && record.payload?.containsKey("key") == false }
    }
    // When the records fit a book, they are decoded and passed to the book-based overload.
    if (!missingRows && !undecodable) {
        return serviceReminderWindows(kind, decodeServiceBook(section, records), vehicle, schedule, now, zone, keepElapsedDetailingDue)
    }
    if (kind == ReminderKind.Detailing) {
        val today = now.atZone(zone).toLocalDate()
        // Plan from just before today's 10:00 touch so it stays for a kept due date
        val beforeTouch = today.atTime(10, 0).atZone(zone).toInstant().minusNanos(1)
        // If the kept due date is today, the planning time is clamped to just before 10:00, so
        // today's 0-day touch still counts as ahead. At 15:00 this gives 09:59:59.999999999.
        val at = if (keepElapsedDetailingDue == today) minOf(now, beforeTouch) else now
        return detailingReminder(records, vehicle?.id, at, zone)
    }
    val plan = resolvedPlan(null, schedule)
    // This path takes its interval only from the reference schedule, because no book plan is
    // passed to resolvedPlan.
    return serviceReminder(records, vehicle, now, zone, plan.intervalKm to plan.intervalMonths, true)
}

fun serviceReminderWindows(
    kind: ReminderKind,
    book: ServiceBook,
    vehicle: Vehicle?,
    schedule: ServiceSchedule?,
    now: Instant,
    zone: ZoneId,
    keepElapsedDetailingDue: LocalDate? = null
): List<ReminderWindow> {
    val family = when (kind) {
        ReminderKind.Service -> ReminderFamily.Service
        ReminderKind.Detailing -> ReminderFamily.Detailing
        ReminderKind.Policy -> error("Policy reminders use the documents book")
    }
    // Passes true for includeElapsedService, so a service touch that passed earlier today is still
    // kept. Remaining km is capped at Int.MAX_VALUE before it is narrowed to Int. Coverage is the
    // CoverageKind whose key equals the detail kind's name, or null if none matches.
    return calculateReminders(family, book, vehicle?.id, vehicle?.info?.mileageKm, schedule, now, zone, true, keepElapsedDetailingDue)
        .map { reminder ->
            ReminderWindow(
                kind,
                reminder.touch.lead,
                reminder.touch.fire,
                reminder.touch.target,
                mileage = reminder.remainingKm?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt(),
                staleMileage = reminder.staleMileage,
                coverage = CoverageKind.entries.firstOrNull { it.key == reminder.detailKind?.name },
                recordId = reminder.recordId
            )
        }
}
