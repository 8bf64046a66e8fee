/*
 * Turns synced book records into reminder windows for insurance policies, detailing coverages and
 * car service. header and items pull a book's JSON metadata and item objects out of the records,
 * and text, number and bookDate read their fields. Each reminder function works out a due date and
 * passes it to reminderWindows, which yields one window per lead of the reminder kind. Service due
 * dates first go through nextService, which can project the date from mileage pace. Wrongly shaped
 * JSON throws SerializationException, and some required fields throw through requireNotNull,
 * instead of being skipped.
 */
package ru.rennono.inucar.feature.notifications

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import kotlin.math.roundToInt

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.PolicyReminderSource
import ru.rennono.inucar.data.sync.SyncRecord

/**
 * Each lead counts days back from due and fires at 10:00 local time; a passed moment is dropped
 * unless includeElapsedToday is set and its day is today. With due 20 days ahead, a 30-day lead
 * falls 10 days ago and is dropped, while a 7-day lead is kept.
 */
internal fun reminderWindows(kind: ReminderKind, due: LocalDate, now: Instant, zone: ZoneId, includeElapsedToday: Boolean = false): List<ReminderWindow> = kind.leads.mapNotNull { lead ->
    val day = due.minusDays(lead.toLong())
    val instant = day.atTime(10, 0).atZone(zone).toInstant()
    if (instant > now || includeElapsedToday && day == now.atZone(zone).toLocalDate()) ReminderWindow(kind, lead, instant, due) else null
}

/**
 * The source is built from the first "documents" record, which is null when there is none.
 */
internal fun policyReminder(records: List<SyncRecord>, now: Instant, zone: ZoneId, includeElapsedToday: Boolean = false): List<ReminderWindow> = policyReminder(PolicyReminderSource.from(records.firstOrNull { it.kind == "documents" }), now, zone, includeElapsedToday)

internal fun policyReminder(source: PolicyReminderSource, now: Instant, zone: ZoneId, includeElapsedToday: Boolean = false): List<ReminderWindow> {
    // No end date means no policy reminders.
    val due = source.endDate?.let { bookDate(it, zone) } ?: return emptyList()
    return reminderWindows(ReminderKind.Policy, due, now, zone, includeElapsedToday).map { it.copy(insurer = source.insurer) }
}

internal fun detailingReminder(records: List<SyncRecord>, vehicleId: String?, now: Instant, zone: ZoneId): List<ReminderWindow> {
    // body is null without a detailing record; its list is used only when no item records exist.
    val body = header(records, "detailing")
    val today = now.atZone(zone).toLocalDate()
    return items(records, "detailing", "records", body).asSequence()
        .filter { text(it, "vehicleID")?.lowercase() == vehicleId?.lowercase() }
        .mapNotNull { item ->
            val kind = CoverageKind.entries.firstOrNull { it.key == text(item, "kind") } ?: return@mapNotNull null
            val day = text(item, "performedAt")?.let { bookDate(it, zone) } ?: return@mapNotNull null
            // A missing or non-positive lifetimeMonths falls back to the kind's default; expiry is
            // performedAt plus that many months.
            val months = (number(item, "lifetimeMonths")?.takeIf { it > 0 } ?: kind.defaultMonths).toLong()
            CoverageExpiry(text(item, "id").orEmpty(), kind, day.plusMonths(months))
        }
        .filter { it.day >= today }
        .sortedWith(compareBy(CoverageExpiry::day, CoverageExpiry::id))
        .map { coverage -> reminderWindows(ReminderKind.Detailing, coverage.day, now, zone).map { it.copy(coverage = coverage.kind, recordId = coverage.id.takeIf(String::isNotBlank)) } }
        .firstOrNull(List<ReminderWindow>::isNotEmpty)
        ?: emptyList()
}

// Упрощённая дательная форма первого слова заголовка покрытия; null, если слово не кириллическое или не склоняется
internal fun coverageDative(title: String): String? {
    val first = title.substringBefore(' ')
    // 'А'..'я' spans basic Cyrillic letters but not Ё and ё, hence the separate checks; an empty
    // first word or any other character gives null.
    if (first.isEmpty() || !first.all { it in 'А'..'я' || it == 'Ё' || it == 'ё' }) return null
    val base = first.lowercase()
    // Endings are tested on the lowercased word but applied to first, keeping capitals: "Керамика
    // кузова" becomes "Керамике кузова", "Воск" becomes "Воску".
    val dative = when {
        base.endsWith('а') || base.endsWith('я') -> first.dropLast(1) + 'е'
        base.endsWith("ие") || base.endsWith("ье") -> first.dropLast(1) + 'ю'
        // на согласную — окончание «-у»; на прочие гласные, «ь» и «й» — без склонения
        base.last() !in "аяоеёиуыэюьй" -> first + 'у'
        else -> return null
    }
    return dative + title.drop(first.length)
}

internal fun nextService(today: LocalDate, targetDate: LocalDate?, targetKm: Int?, marks: List<MileageMark>, carMileage: Int?): ServiceDeadline? {
    // Highest known odometer value from marks and the car itself; null when neither exists.
    val latestMileage = (marks.map(MileageMark::km) + listOfNotNull(carMileage)).maxOrNull()
    // Pace uses only the last 365 days when they hold at least two marks, otherwise the whole
    // history.
    val recent = marks.filter { it.date >= today.minusDays(365) }.takeIf { it.size >= 2 } ?: marks
    val byDate = compareBy<MileageMark> { it.date }
    val oldest = recent.minWithOrNull(byDate.thenBy { it.markedAt })
    val newest = recent.maxWithOrNull(byDate.thenBy { it.markedAt })
    val pace = if (oldest != null && newest != null) {
        val days = ChronoUnit.DAYS.between(oldest.date, newest.date)
        // A span under 14 days, or a pace outside (0, 1000] km per day, gives no pace, so a
        // falling or implausible odometer cannot drive a projection.
        if (days < 14) null else ((newest.km - oldest.km).toDouble() / days).takeIf { it > 0.0 && it <= 1000.0 }
    } else null
    val projection = if (targetKm != null && latestMileage != null && pace != null) {
        // Remaining kilometres divided by pace, rounded and clamped at zero: target 60000, latest
        // 58500 and pace 50 give 30 days; a passed target gives today.
        today.plusDays(((targetKm.toLong() - latestMileage) / pace).roundToInt().coerceAtLeast(0).toLong())
    } else null
    // The earlier of the calendar target and the projection; with neither there is no deadline.
    val due = listOfNotNull(targetDate, projection).minOrNull() ?: return null
    // With a projection, kmDue says whether it is the chosen date; without one, whether the
    // odometer already reached targetKm.
    val kmDue = projection?.let { it == due } ?: (targetKm != null && latestMileage != null && latestMileage >= targetKm)
    return ServiceDeadline(
        due,
        kmPerDay = pace.takeIf { kmDue },
        staleMileage = kmDue && marks.map(MileageMark::date).maxOrNull()?.isBefore(today.minusDays(45)) == true,
    )
}

internal fun serviceReminder(records: List<SyncRecord>, vehicle: Vehicle?, now: Instant, zone: ZoneId, factoryIntervals: Pair<Int?, Int?>?, includeElapsedToday: Boolean = false): List<ReminderWindow> {
    val body = header(records, "service")
    val carId = vehicle?.id?.lowercase()
    val visits = items(records, "service", "records", body)
        .filter { text(it, "vehicleID")?.lowercase() == carId }
        .map { ServiceVisit(bookInstant(requireNotNull(text(it, "performedAt")), zone), number(it, "mileageKm"), text(it, "id").orEmpty().lowercase()) }
    // Latest by time, then mileage with a missing value lowest, then id; no visits means no
    // reminder.
    val latestVisit = visits.maxWithOrNull(compareBy<ServiceVisit> { it.performedAt }.thenBy { it.km ?: -1 }.thenBy { it.id }) ?: return emptyList()
    val plan = items(records, "service", "plans", body).firstOrNull { text(it, "vehicleID")?.lowercase() == carId }
    val targetDate: LocalDate?
    val targetKm: Int?
    if (plan != null && text(plan, "mode") == "exact") {
        targetDate = text(plan, "exactDate")?.let { bookDate(it, zone) }
        targetKm = number(plan, "exactKm")
    } else {
        // Each interval comes from the plan, then factoryIntervals, where a null part becomes 0
        // and disables that target; 15000 km or 12 months apply only when factoryIntervals is
        // null.
        val intervalKm = plan?.let { number(it, "intervalKm") } ?: (if (factoryIntervals != null) factoryIntervals.first ?: 0 else 15_000)
        val intervalMonths = plan?.let { number(it, "intervalMonths") } ?: (if (factoryIntervals != null) factoryIntervals.second ?: 0 else 12)
        // No km target without visit mileage or a positive interval; addExact throws
        // ArithmeticException on Int overflow.
        targetKm = latestVisit.km?.takeIf { intervalKm > 0 }?.let { Math.addExact(it, intervalKm) }
        targetDate = intervalMonths.takeIf { it > 0 }?.let {
            latestVisit.performedAt.atZone(zone).plusMonths(it.toLong()).toLocalDate()
        }
    }
    // Odometer history joins visits with mileage and standalone mileage points, whose markedAt and
    // mileageKm are required.
    val marks = visits.mapNotNull { visit -> visit.km?.let { MileageMark(visit.performedAt.atZone(zone).toLocalDate(), it, visit.performedAt) } } +
        items(records, "service", "mileagePoints", body)
            .filter { text(it, "vehicleID")?.lowercase() == carId }
            .map { bookInstant(requireNotNull(text(it, "markedAt")), zone).let { instant -> MileageMark(instant.atZone(zone).toLocalDate(), requireNotNull(number(it, "mileageKm")), instant) } }
    val deadline = nextService(now.atZone(zone).toLocalDate(), targetDate, targetKm, marks, vehicle?.info?.mileageKm) ?: return emptyList()
    return reminderWindows(ReminderKind.Service, deadline.date, now, zone, includeElapsedToday).map { window ->
        window.copy(
            mileage = deadline.kmPerDay?.times(window.lead)?.roundToInt()?.takeIf { it > 0 },
            staleMileage = window.lead == 30 && deadline.staleMileage,
            recordId = latestVisit.id.takeIf(String::isNotBlank),
        )
    }
}

internal fun serviceReminderRecordExists(records: List<SyncRecord>, kind: ReminderKind, vehicleId: String?, recordId: String): Boolean {
    // Policy reminders have no book record, so they never match.
    val bookKind = when (kind) { ReminderKind.Service -> "service"; ReminderKind.Detailing -> "detailing"; ReminderKind.Policy -> return false }
    // A null vehicleId matches a record with no vehicleID.
    return items(records, bookKind, "records", header(records, bookKind)).any { recordId.equals(text(it, "id"), ignoreCase = true) && text(it, "vehicleID").equals(vehicleId, ignoreCase = true) }
}

private fun header(records: List<SyncRecord>, kind: String): JsonObject? {
    // No record of this kind, or a null payload, gives null; a payload without a meta object
    // throws.
    val payload = records.firstOrNull { it.kind == kind }?.payload ?: return null
    return payload.objectOrNull("meta") ?: throw SerializationException("Missing book metadata")
}

// Записи-элементы из синхронизации важнее списка в метаданных; метаданные — только если элементов нет
private fun items(records: List<SyncRecord>, section: String, key: String, meta: JsonObject?): List<JsonObject> {
    // A JsonNull list counts as absent; any other non-array value or non-object element fails the
    // cast.
    val fromMeta = meta?.get(key)?.takeIf { it != JsonNull }?.let { (it as JsonArray).map { element -> element as JsonObject } } ?: emptyList()
    return records
        .filter { !it.deleted && it.kind == "$section-${key.lowercase()}" }
        .map { record -> val item = record.payload?.objectOrNull("item") ?: throw SerializationException("Missing book item"); if (text(item, "id") == null) JsonObject(item + ("id" to JsonPrimitive(record.id))) else item }
        .ifEmpty { fromMeta }
}

private fun JsonObject.objectOrNull(key: String): JsonObject? {
    val value = this[key]
    return when {
        value == null || value == JsonNull -> null
        value is JsonObject -> value
        else -> throw SerializationException("Expected object in book")
    }
}
private fun text(json: JsonObject, key: String): String? {
    val value = json[key]
    return when {
        value == null || value == JsonNull -> null
        // Primitives come back as their text, numbers included.
        value is JsonPrimitive -> value.contentOrNull
        else -> throw SerializationException("Expected book field")
    }
}
private fun number(json: JsonObject, key: String): Int? {
    val value = json[key]
    return when {
        value == null || value == JsonNull -> null
        // A primitive that does not read as an Int, such as a fraction, throws rather than giving
        // null.
        value is JsonPrimitive -> value.intOrNull ?: throw SerializationException("Invalid book number")
        else -> throw SerializationException("Expected book number")
    }
}

private fun bookDate(value: String, zone: ZoneId): LocalDate = bookInstant(value, zone).atZone(zone).toLocalDate()
/**
 * A 10-character value is read as an ISO local date at the start of the day in zone; anything else
 * must be an ISO instant, and a parse failure throws.
 */
private fun bookInstant(value: String, zone: ZoneId): Instant = if (value.length == 10) java.time.LocalDate.parse(value).atStartOfDay(zone).toInstant() else Instant.parse(value)
