/*
 * Builds one staff member's payroll ledger from a studio book. studioPayrollEntries turns each
 * issued order into work entries: studioOrderPayroll spreads the order discount over the lines
 * with studioDiscountShares, then prices each performer with studioPayrollAmount. It then adds
 * monthly salary entries, manual accruals or deductions, and expense payouts, and sorts the
 * result. All amounts are whole rubles, and products are computed in BigInteger so they cannot
 * overflow Long.
 */
package ru.rennono.inucar.feature.studiowork

import java.math.BigInteger
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

internal fun studioDiscountShares(order: StudioOrder): List<Long> {
    val weights = order.lines.map { it.amount.coerceAtLeast(0) }
    val total = weights.sum()
    val discount = order.discountRubles.coerceIn(0, total)
    // Returning early here also avoids dividing by a zero total.
    if (total == 0L || discount == 0L) return weights.map { 0L }
    val shares = weights.map { weight ->
        BigInteger.valueOf(weight)
            .multiply(BigInteger.valueOf(discount))
            .divideAndRemainder(BigInteger.valueOf(total))
    }
    val mutable = shares.map { it[0].toLong() }.toMutableList()
    // Leftover rubles go one each to the lines with the largest remainders.
    val rest = (discount - mutable.sum()).toInt()
    // The sort is stable, so on equal remainders the lower line index gets the ruble first. rest
    // is a sum of fractions each below one, so it is smaller than the number of lines.
    mutable.indices
        .sortedWith { left, right -> shares[right][1].compareTo(shares[left][1]) }
        .take(rest)
        .forEach { index -> mutable[index] += 1 }
    return mutable
}

/**
 * A fixed rate ignores net. A percent rate rounds half up: net 333 at 15 gives (4995 + 50) / 100 =
 * 50. Negative inputs count as zero.
 */
internal fun studioPayrollAmount(rate: StudioPayRate, netRubles: Long): Long {
    val value = rate.value.coerceAtLeast(0)
    return when (rate.kind) {
        StudioRateKind.fixed -> value
        StudioRateKind.percent ->
            BigInteger.valueOf(netRubles.coerceAtLeast(0))
                .multiply(BigInteger.valueOf(value))
                .add(BigInteger.valueOf(50))
                .divide(BigInteger.valueOf(100))
                .toLong()
    }
}

/**
 * Every performer on a line gets their own rate applied to the full line net, so percents are not
 * split between performers. Performers that studioReadPerformer maps to null are dropped.
 */
internal fun studioOrderPayroll(order: StudioOrder): List<StudioLineAccrual> {
    val discounts = studioDiscountShares(order)
    return order.lines.flatMapIndexed { index, line ->
        val net = line.amount.coerceAtLeast(0) - discounts[index]
        line.performers.mapNotNull(::studioReadPerformer).map { performer ->
            StudioLineAccrual(
                line = line,
                staffID = performer.staffID,
                rubles = studioPayrollAmount(performer.rate, net),
            )
        }
    }
}

/**
 * Returns null unless the order is issued. Otherwise it uses issuedOn, or the day studioDay
 * derives in zone from acceptedOn or, failing that, createdAt.
 */
internal fun studioIssuedDay(order: StudioOrder, zone: ZoneId = ZoneId.systemDefault()): LocalDate? {
    if (order.status != StudioOrderStatus.issued) return null
    return order.issuedOn ?: studioDay(order.acceptedOn ?: order.createdAt, zone)
}

/**
 * Emits one entry per month from startMonth through the earlier of endMonth and the current month.
 * It skips listed months and months whose pay day is after today: with start January, day 15 and
 * today March 10, only January and February appear. dayOfMonth is limited to 1..28 so atDay is
 * valid in every month.
 */
internal fun studioSalaryEntries(staff: StudioStaff, today: LocalDate): List<StudioPayrollEntry> {
    val salary = staff.salary ?: return emptyList()
    if (salary.rubles <= 0 || salary.dayOfMonth !in 1..28) return emptyList()
    val current = YearMonth.from(today)
    val end = salary.endMonth?.let { minOf(it, current) } ?: current
    val skipped = salary.skippedMonths.toSet()
    return generateSequence(salary.startMonth) { month -> month.plusMonths(1) }
        .takeWhile { month -> month <= end }
        .filter { month -> month !in skipped && month.atDay(salary.dayOfMonth) <= today }
        .map { month ->
            StudioPayrollEntry(
                id = "salary:${staff.id}:$month",
                staffID = staff.id,
                day = month.atDay(salary.dayOfMonth),
                kind = StudioPayrollKind.salary,
                rubles = salary.rubles
            )
        }
        .toList()
}

internal fun studioPayrollEntries(
    staff: StudioStaff,
    book: StudioBook,
    today: LocalDate,
): List<StudioPayrollEntry> {
    val items = mutableListOf<StudioPayrollEntry>()
    book.orders.forEach { order ->
        val issuedDay = studioIssuedDay(order) ?: return@forEach
        studioOrderPayroll(order)
            .filter { accrual -> accrual.staffID.equals(staff.id, ignoreCase = true) }
            .forEach { accrual ->
                items.add(
                    StudioPayrollEntry(
                        id = "work:${order.id}:${accrual.line.id}:${staff.id}",
                        staffID = staff.id,
                        day = issuedDay,
                        kind = StudioPayrollKind.work,
                        rubles = accrual.rubles,
                        sourceID = order.id,
                        note = accrual.line.name
                    )
                )
            }
    }
    items += studioSalaryEntries(staff, today)
    // Only positive amounts pass. Every kind other than manual becomes a deduction with its amount
    // kept positive, so the entry kind carries the direction.
    book.accruals
        .filter { it.staffID.equals(staff.id, ignoreCase = true) && it.amountRubles > 0 }
        .forEach { accrual ->
            items.add(
                StudioPayrollEntry(
                    id = accrual.id,
                    staffID = staff.id,
                    day = accrual.day,
                    kind = if (accrual.kind == StudioAccrualKind.manual) {
                        StudioPayrollKind.manual
                    } else {
                        StudioPayrollKind.deduction
                    },
                    rubles = accrual.amountRubles,
                    sourceID = accrual.orderID,
                    note = accrual.comment
                )
            )
        }
    // Expense operations linked to this staff member are recorded as payouts.
    book.operations
        .filter {
            it.kind == StudioOperationKind.expense &&
                it.staffID?.equals(staff.id, ignoreCase = true) == true &&
                it.amountRubles > 0
        }
        .forEach { operation ->
            items.add(
                StudioPayrollEntry(
                    id = operation.id,
                    staffID = staff.id,
                    day = operation.day,
                    kind = StudioPayrollKind.payout,
                    rubles = operation.amountRubles,
                    note = operation.comment
                )
            )
        }
    // Newest day first, with the id breaking ties so the order is deterministic.
    return items.sortedWith(compareByDescending<StudioPayrollEntry> { it.day }.thenBy { it.id })
}
