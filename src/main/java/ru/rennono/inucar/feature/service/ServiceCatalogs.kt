/*
 * Sorts service-record JSON objects and derives service deadlines from them. datedItemsOrder ranks
 * newest performedAt first, then higher mileageKm, then case-insensitive id. The remaining
 * functions turn a mileage, or a start instant plus a month count, into the nearest repair, a
 * coverage state or a warranty end date.
 */
package ru.rennono.inucar.feature.service

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Comparator
import kotlin.comparisons.compareValues

import kotlinx.serialization.json.JsonObject

/**
 * The arguments are swapped so later instants sort first; compareValues ranks null lowest, so
 * undated records go last.
 */
private val byPerformedAtDesc = Comparator<JsonObject> { a, b ->
    compareValues(b.instant("performedAt"), a.instant("performedAt"))
}

private val byPerformedAtThenMileage = Comparator<JsonObject> { a, b ->
    val first = byPerformedAtDesc.compare(a, b)
    // Missing mileage counts as -1, which places it after any recorded mileage.
    first.takeIf { it != 0 } ?: compareValues(b.int("mileageKm") ?: -1, a.int("mileageKm") ?: -1)
}

val datedItemsOrder = Comparator<JsonObject> { a, b ->
    byPerformedAtThenMileage.compare(a, b).takeIf { it != 0 } ?: compareValues(a.text("id")?.lowercase(), b.text("id")?.lowercase())
}

fun nearestRepair(km: Int?, statuses: Map<String, String>): Pair<RepairKind, Int>? {
    if (km == null || km < 0) return null
    return RepairKind.entries
        .mapNotNull { kind ->
            val threshold = kind.km ?: return@mapNotNull null
            if (statuses[kind.name] == "done") return@mapNotNull null
            // Remaining km goes negative once a threshold is passed, so minByOrNull prefers the
            // most overdue kind: at 12000 km, thresholds 10000 and 15000 give -2000 and 3000, and
            // the first kind wins.
            kind to (threshold - km)
        }
        .minByOrNull { it.second }
}

fun detailingTerm(
    kind: DetailKind?,
    date: Instant?,
    months: Int?,
    today: LocalDate,
    zone: ZoneId,
): CoverageTerm {
    if (date == null) return CoverageTerm(Coverage.NoDate)
    val defaultMonths = kind?.defaultMonths ?: return CoverageTerm(Coverage.NoLifetime)
    // Non-positive custom periods fall back to the kind's default lifetime
    val custom = months?.takeIf { it > 0 }
    val period = custom ?: defaultMonths
    val due = date.atZone(zone).toLocalDate().plusMonths(period.toLong())
    // Negative days mean the due date has passed; a due date 20 days ahead gives Soon, and one 31
    // days ahead gives Active.
    val days = ChronoUnit.DAYS.between(today, due)
    val coverage = when {
        days < 0 -> Coverage.Expired
        days == 0L -> Coverage.Today
        days <= 30 -> Coverage.Soon
        else -> Coverage.Active
    }
    // The last argument is true when the kind's default period was used.
    return CoverageTerm(coverage, due, custom == null)
}

fun warrantyEnd(date: Instant?, months: Int?, zone: ZoneId): LocalDate? =
    date?.let { start -> months?.takeIf { it > 0 }?.let { start.atZone(zone).toLocalDate().plusMonths(it.toLong()) } }
