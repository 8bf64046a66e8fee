/*
 * Derives ownership forecasts from expense records: upcoming bills with due instants, the next
 * service date, a monthly amount to set aside, a year-over-year fuel cost split and a data
 * coverage summary. The OwnershipBill list from upcomingBills is what monthlyReserve consumes, and
 * serviceDueForOwnership yields an Instant of the kind upcomingBills takes as nextService. Mileage
 * pace for tires and fuel comes from OwnershipMileage, while service uses its own estimate from a
 * newest-first odometer timeline. All calendar arithmetic goes through the given zone, and every
 * function is pure given now.
 */
package ru.rennono.inucar.feature.expenses.ownership

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.roundToLong
import ru.rennono.inucar.feature.expenses.Expense
import ru.rennono.inucar.feature.expenses.ExpenseCategory
import ru.rennono.inucar.feature.expenses.ExpenseMileagePoint
import ru.rennono.inucar.feature.expenses.ExpensePayment
import ru.rennono.inucar.feature.expenses.ExpenseServicePlan
import ru.rennono.inucar.feature.expenses.ExpenseSpread
import ru.rennono.inucar.feature.expenses.ExpenseWindow

/** Upcoming insurance, tax, service and tire bills, ordered by due date and then by kind. */
fun upcomingBills(
    entries: List<Expense>,
    service: List<ExpensePayment>,
    scale: OwnershipMileage,
    policyEnd: Instant?,
    nextService: Instant?,
    now: Instant,
    zone: ZoneId,
): List<OwnershipBill> {
    val today = now.atZone(zone)
    val result = mutableListOf<OwnershipBill>()

    entries.upcomingBillsLatest(ExpenseCategory.Insurance)?.let { insurance ->
        val due = policyEnd ?: insurance.spentAt.atZone(zone).plusYears(1).toInstant()
        if (due > now) result += OwnershipBill(OwnershipBillKind.Insurance, due, insurance.amount)
    }
    entries.upcomingBillsLatest(ExpenseCategory.Tax)?.let { tax ->
        val nextDecember = LocalDate.of(today.year, 12, 1).atStartOfDay(zone)
        // The tax bill is due at the start of the first of December in the zone; once that instant
        // is no longer after now, it rolls to the next year's.
        val dueDate = if (!nextDecember.toInstant().isAfter(now)) nextDecember.plusYears(1) else nextDecember
        result += OwnershipBill(OwnershipBillKind.Tax, dueDate.toInstant(), tax.amount)
    }
    // The service amount is the median positive payment, taking the upper middle for even counts:
    // 100, 200, 300, 400 gives index 2, so 300. Due stays null when nextService is null.
    service.map(ExpensePayment::amount).filter { it > 0L }.sorted().takeIf(List<Long>::isNotEmpty)?.let { amounts ->
        result += OwnershipBill(OwnershipBillKind.Service, nextService, amounts[amounts.size / 2])
    }
    val tires = entries
        .filter {
            // Only tire purchases spread over a positive kilometer distance can forecast a
            // replacement.
            it.category == ExpenseCategory.Tires && (it.spread as? ExpenseSpread.Kilometers)?.let { spread -> spread.distance > 0 } == true
        }
        .maxByOrNull(Expense::spentAt)
    val pace = scale.kilometersPerDay
    if (tires != null && pace != null && tires.spentAt < now) {
        val start = scale.kilometers(tires.spentAt, now) ?: 0
        val distance = (tires.spread as ExpenseSpread.Kilometers).distance
        // Remaining kilometers over daily pace, rounded to days: distance 40 000, driven 30 000,
        // pace 50 gives 200 days; an exceeded distance clamps to today.
        val due = today.plusDays((distance - start).coerceAtLeast(0).div(pace).roundToLong()).toInstant()
        result += OwnershipBill(OwnershipBillKind.Tires, due, tires.amount)
    }

    // Bills without a due date sort last through Instant.MAX, and equal dues fall back to the
    // kind's natural order.
    return result.sortedWith(compareBy<OwnershipBill> { it.due ?: Instant.MAX }.thenBy { it.kind })
}

/**
 * Latest entry of the category by spentAt, or null when there is none.
 */
private fun List<Expense>.upcomingBillsLatest(category: ExpenseCategory): Expense? =
    filter { it.category == category }.maxByOrNull(Expense::spentAt)

/** Earlier of the date-based and the mileage-based service due dates, counted from the latest dated visit. */
fun serviceDueForOwnership(
    visits: List<ExpensePayment>,
    marks: List<ExpenseMileagePoint>,
    plan: ExpenseServicePlan,
    profileMileage: Int?,
    now: Instant,
    zone: ZoneId,
): Instant? {
    val dated = visits
        .filter { it.date != null }
        .sortedWith(compareByDescending(ExpensePayment::date).thenByDescending { it.mileage ?: -1 })
    val latest = dated.firstOrNull() ?: return null
    val byDate = if (plan.exact) {
        plan.exactDate
    } else {
        // A zero or negative interval disables that criterion instead of making the visit date
        // itself the due date.
        plan.intervalMonths.takeIf { it > 0 }
            ?.let { checkNotNull(latest.date).atZone(zone).plusMonths(it.toLong()).toInstant() }
    }
    val targetKm = if (plan.exact) {
        plan.exactKm?.toLong()
    } else {
        latest.mileage?.let { serviceMileage -> plan.intervalKm.takeIf { it > 0 }?.let { serviceMileage.toLong() + it } }
    }
    val byMileage = targetKm?.let { target ->
        val timeline = (dated.mapNotNull { visit -> visit.mileage?.let { ExpenseMileagePoint(checkNotNull(visit.date), it) } } + marks)
            .sortedByDescending(ExpenseMileagePoint::date)
        val pace = serviceMileagePace(timeline, now, zone)
        pace?.let {
            // The current odometer is the highest known reading, or the profile mileage if that is
            // higher.
            val current = max(timeline.maxOf(ExpenseMileagePoint::mileage), profileMileage ?: 0)
            // Target 60 000, current 55 000, pace 40 gives 125 days; an overdue target clamps to
            // 0, which is midnight today.
            val days = ((target - current) / it).roundToLong().coerceAtLeast(0L)
            now.atZone(zone).toLocalDate().plusDays(days).atStartOfDay(zone).toInstant()
        }
    }
    // With one criterion missing the other decides; with both missing the result is null.
    if (byDate == null) return byMileage
    if (byMileage == null) return byDate
    return minOf(byDate, byMileage)
}

/** Kilometers per day over the newest-first timeline, preferring the last 365 days when they hold two points. */
private fun serviceMileagePace(timeline: List<ExpenseMileagePoint>, now: Instant, zone: ZoneId): Double? {
    if (timeline.size < 2) return null
    val cutoff = now.atZone(zone).minusDays(365).toInstant()
    // takeWhile relies on newest-first order and stops at the first point older than 365 days.
    val recent = timeline.takeWhile { !it.date.isBefore(cutoff) }
    val sample = if (recent.size >= 2) recent else timeline
    val from = sample.first()
    val to = sample.last()
    val days = ChronoUnit.DAYS.between(to.date.atZone(zone).toLocalDate(), from.date.atZone(zone).toLocalDate())
    // A span under 14 days is rejected, and the result below also rejects a pace outside (0, 1000]
    // km per day.
    if (days < 14) return null
    return ((from.mileage - to.mileage).toDouble() / days.toDouble())
        .takeIf { it > 0.0 && it <= 1_000.0 }
}

/** Monthly amount to set aside for the bills until they are due, rounded to 10 000. */
fun monthlyReserve(bills: List<OwnershipBill>, now: Instant): Long? {
    val monthly = bills.sumOf { bill ->
        // 2 630 016 seconds is an average month of 30.44 days
        bill.amount / (bill.due?.let { (elapsed(now, it) / 2_630_016.0).coerceAtLeast(1.0) } ?: 1.0)
    }
    // Rounds to the nearest 10 000, halves up: 24 999 becomes 20 000 and 25 000 becomes 30 000; a
    // zero result returns null.
    val rounded = (monthly / 10_000).roundToLong() * 10_000
    return rounded.takeIf { it > 0L }
}

/** Price-per-liter and distance decomposition against this period a year ago. */
fun fuelYearSwing(
    entries: List<Expense>,
    current: ExpenseWindow,
    first: Instant?,
    scale: OwnershipMileage,
    zone: ZoneId,
): FuelSwing? {
    val previous = ExpenseWindow(
        start = current.start.atZone(zone).minusYears(1).toInstant(),
        end = current.end.atZone(zone).minusYears(1).toInstant(),
    )
    // A comparison only runs when the history starts no later than the shifted window.
    if (first == null || first > previous.start || previous.start >= previous.end) return null
    // Liters and spending of fuel entries with liters inside the window, or null when no liters
    // were recorded.
    fun truth(window: ExpenseWindow): Pair<Double, Long>? {
        val rows = entries.filter { it.category == ExpenseCategory.Fuel && it.fuel?.liters != null && window.contains(it.spentAt) }
        val liters = rows.sumOf { it.fuel?.liters ?: 0.0 }
        if (liters <= 0.0) return null
        return liters to rows.sumOf(Expense::amount)
    }

    val now = truth(current) ?: return null
    val before = truth(previous) ?: return null
    val priceNow = now.second / now.first
    val priceBefore = before.second / before.first
    val volumeNow = now.first
    val volumeBefore = before.first
    val currentKm = scale.kilometers(current.start, current.end)
    val previousKm = scale.kilometers(previous.start, previous.end)
    // Liters beyond what last year's consumption per kilometer would need for this period's
    // distance, priced now: 1 200 km against 1 000 km with 100 liters expects 120.
    val drivenPart = if (currentKm != null && currentKm > 0 && previousKm != null && previousKm > 0) {
        ((volumeNow - currentKm * volumeBefore / previousKm) * priceNow).roundToLong()
    } else {
        null
    }
    // The price and volume parts add up to the whole change: 100 L at 50 then 120 L at 55 gives
    // 600 plus 1 000, matching 6 600 minus 5 000.
    return FuelSwing(
        ((priceNow - priceBefore) * volumeNow).roundToLong(),
        (priceBefore * (volumeNow - volumeBefore)).roundToLong(),
        drivenPart,
    )
}

/** Share of months in the window with dates, odometer gaps, record count and insurance/tax presence. */
fun ownershipCoverage(
    entries: List<Expense>,
    dates: List<Instant>,
    window: ExpenseWindow?,
    zone: ZoneId,
): OwnershipCoverage {
    val rows = entries.filter { window == null || window.contains(it.spentAt) }
    // Distinct calendar months holding a date, over months spanned; the end is exclusive through
    // minusNanos, so three months with dates in two gives 0.67.
    val months = if (window == null || window.end <= window.start) {
        0.0
    } else {
        val start = YearMonth.from(window.start.atZone(zone))
        val end = YearMonth.from(window.end.minusNanos(1).atZone(zone))
        val observed = dates.filter(window::contains).map { YearMonth.from(it.atZone(zone)) }.toSet()
        (observed.size.toDouble() / (ChronoUnit.MONTHS.between(start, end) + 1)).coerceIn(0.0, 1.0)
    }
    // The insurance and tax flags look at all entries, not only those inside the window.
    return OwnershipCoverage(
        share = months,
        missing = rows.count { it.odometer == null },
        records = rows.size,
        insurance = entries.any { it.category == ExpenseCategory.Insurance },
        tax = entries.any { it.category == ExpenseCategory.Tax },
    )
}
