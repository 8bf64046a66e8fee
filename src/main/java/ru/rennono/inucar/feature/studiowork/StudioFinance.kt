/*
 * Computes monthly totals, percentages, account balances and recurring-expense postings from a
 * StudioBook's money operations, grouping entries by the YearMonth of their day. A recurring
 * template is tied to the operations it generates through recurringID and recurringMonth.
 * studioPostedMonths reads that link back, so studioRecurringDue, studioMergeRecurring and
 * studioNextRecurring skip months that are already posted. A template's skippedMonths block new
 * postings, and studioPurgeSkippedRecurringOperations removes postings that already exist for
 * those months. Id comparisons are case-insensitive throughout.
 */
package ru.rennono.inucar.feature.studiowork

import java.math.BigInteger
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

/**
 * Sorts by newest day, then newest createdAt, then id ascending, so entries with equal timestamps
 * still come out in a fixed order.
 */
fun studioMonthOperations(operations: List<StudioMoneyOperation>, month: YearMonth): List<StudioMoneyOperation> =
    operations.filter { YearMonth.from(it.day) == month }
        .sortedWith(
            compareByDescending<StudioMoneyOperation> { it.day }
                .thenByDescending { it.createdAt }
                .thenBy { it.id },
        )

/**
 * Transfers fall into neither sum; only income and expense entries of the month are added.
 */
fun studioFinanceSummary(operations: List<StudioMoneyOperation>, month: YearMonth): StudioFinanceSummary {
    val current = operations.filter { YearMonth.from(it.day) == month }
    return StudioFinanceSummary(
        revenue = current.filter { it.kind == StudioOperationKind.income }.sumOf { it.amountRubles },
        expenses = current.filter { it.kind == StudioOperationKind.expense }.sumOf { it.amountRubles },
    )
}

/**
 * Rounds half up by adding whole/2 before the integer division, then puts the sign back, so
 * negative parts round the same way as positive ones. For example, part -2 and whole 3 gives
 * (200+1)/3 = 67, returned as -67. BigInteger keeps part*100 from overflowing Long, and the result
 * is capped at Int.MAX_VALUE.
 */
fun studioPercent(part: Long, whole: Long): Int? {
    if (whole <= 0L) return null
    val value = BigInteger.valueOf(part)
        .abs()
        .multiply(BigInteger.valueOf(100L))
        .add(BigInteger.valueOf(whole / 2L))
        .divide(BigInteger.valueOf(whole))
        .min(BigInteger.valueOf(Int.MAX_VALUE.toLong()))
        .toInt()
    return if (part < 0L) -value else value
}

fun studioAccountBalance(account: StudioMoneyAccount, operations: List<StudioMoneyOperation>): Long =
    account.openingRubles + operations.fold(0L) { total, operation ->
        var delta = 0L
        // For income and expense, an operation counts only when this account is its source
        // account; operations on other accounts add 0.
        if (operation.accountID.equals(account.id, ignoreCase = true)) delta += operation.amountRubles

        when (operation.kind) {
            StudioOperationKind.income -> Unit
            // An expense of 500 from this account becomes -500.
            StudioOperationKind.expense -> delta = -delta
            StudioOperationKind.transfer -> {
                // A transfer is recomputed from zero. It subtracts when this account is the source
                // and adds when it is the destination, so an account that is both nets 0.
                delta = 0L
                if (operation.accountID.equals(account.id, ignoreCase = true)) delta -= operation.amountRubles
                if (operation.toAccountID.equals(account.id, ignoreCase = true)) delta += operation.amountRubles
            }
        }
        total + delta
    }

/**
 * Returns 0 when no operation matches the order and kind.
 */
fun studioOrderOperationSum(book: StudioBook, orderId: String, kind: StudioOperationKind): Long =
    book.operations
        .filter { it.orderID.equals(orderId, ignoreCase = true) && it.kind == kind }
        .sumOf { it.amountRubles }

fun studioValidOperation(book: StudioBook, entry: StudioMoneyOperation): Boolean {
    // Amounts below 1 or at one billion and above are rejected.
    if (entry.amountRubles !in 1L..<1_000_000_000L) return false
    book.accounts.firstOrNull { it.id.equals(entry.accountID, ignoreCase = true) } ?: return false
    if (entry.kind == StudioOperationKind.transfer) {
        // A transfer needs a destination that differs from its source and matches an existing
        // account.
        if (entry.toAccountID.equals(entry.accountID, ignoreCase = true)) return false
        if (book.accounts.none { it.id.equals(entry.toAccountID, ignoreCase = true) }) return false
    }
    // Article and order links are checked only when they are set.
    if (entry.articleID != null && book.articles.none { it.id.equals(entry.articleID, ignoreCase = true) }) return false
    if (entry.orderID != null && book.order(entry.orderID) == null) return false
    return true
}

/**
 * The template id is uppercased first, so ids that differ only in case give the same input for
 * each month.
 */
fun studioRecurringID(id: String, month: YearMonth): String =
    studioStableId("recurring:${id.uppercase()}:$month")

/**
 * Entries with no recurringMonth are ignored.
 */
private fun studioPostedMonths(id: String, operations: List<StudioMoneyOperation>): Set<YearMonth> =
    operations.filter { it.recurringID.equals(id, ignoreCase = true) }
        .mapNotNull { it.recurringMonth }
        .toSet()

fun studioPurgeSkippedRecurringOperations(book: StudioBook): StudioBook {
    val skippedByTemplate = book.recurring
        .filter { it.skippedMonths.isNotEmpty() }
        .associate { it.id.lowercase() to it.skippedMonths.toSet() }
    // Returns the same book when no template has skipped months.
    if (skippedByTemplate.isEmpty()) return book

    return book.copy(
        operations = book.operations.filterNot { entry ->
            val templateID = entry.recurringID?.lowercase()
            val month = entry.recurringMonth
            templateID != null && month != null && skippedByTemplate[templateID]?.contains(month) == true
        },
    )
}

fun studioRecurringDue(book: StudioBook, today: LocalDate, now: Instant): List<StudioMoneyOperation> {
    val currentMonth = YearMonth.from(today)
    val existingIDs = book.operations.map { it.id.lowercase() }.toSet()
    return book.recurring.flatMap { template ->
        if (template.isPaused || template.dayOfMonth !in 1..28 || template.amountRubles <= 0L) return@flatMap emptyList()
        val skipped = template.skippedMonths.toSet()
        val posted = studioPostedMonths(template.id, book.operations)
        // Looks back at most over the current month and the 11 before it, and never before
        // startMonth.
        val start = maxOf(template.startMonth, currentMonth.minusMonths(11))
        generateSequence(start) { it.plusMonths(1) }
            .takeWhile { it <= currentMonth }
            .mapNotNull { month ->
                val day = month.atDay(template.dayOfMonth)
                val id = studioRecurringID(template.id, month)
                // A month is not due if its day is after today, it is skipped, or it is already
                // posted. The stable-id check also catches a posting whose recurring link no
                // longer matches. For example, with dayOfMonth 15 and today the 10th, the current
                // month is not generated yet.
                if (day > today || month in skipped || month in posted || id.lowercase() in existingIDs) return@mapNotNull null
                StudioMoneyOperation(
                    id = id,
                    createdAt = now,
                    day = day,
                    kind = StudioOperationKind.expense,
                    amountRubles = template.amountRubles,
                    accountID = template.accountID,
                    articleID = template.articleID,
                    recurringID = template.id,
                    recurringMonth = month,
                    comment = template.name,
                )
            }.toList()
    }
}

fun studioMergeRecurring(
    previous: StudioRecurringExpense?,
    updated: StudioRecurringExpense,
    operations: List<StudioMoneyOperation>,
    today: LocalDate,
): StudioRecurringExpense {
    // A new template is kept as it is.
    if (previous == null) return updated
    val skipped = (previous.skippedMonths + updated.skippedMonths).toMutableSet()
    // On unpausing, every unposted month in the window before the current one becomes skipped, so
    // studioRecurringDue does not backfill the paused period. The current month stays eligible.
    if (previous.isPaused && !updated.isPaused) {
        val currentMonth = YearMonth.from(today)
        val posted = studioPostedMonths(updated.id, operations)
        val start = maxOf(updated.startMonth, currentMonth.minusMonths(11))
        skipped += generateSequence(start) { it.plusMonths(1) }
            .takeWhile { it < currentMonth }
            .filterNot { it in posted }
            .toList()
    }
    return updated.copy(skippedMonths = skipped.toList())
}

fun studioNextRecurring(rule: StudioRecurringExpense, operations: List<StudioMoneyOperation>, today: LocalDate): LocalDate? {
    if (rule.isPaused || rule.dayOfMonth !in 1..28) return null
    // Posted months are treated like skipped ones.
    val skipped = rule.skippedMonths.toSet() + studioPostedMonths(rule.id, operations)
    val currentMonth = YearMonth.from(today)
    // The sequence is unbounded, and first keeps advancing until a month qualifies. With
    // dayOfMonth 5, today the 10th and the current month unposted, it returns next month's 5th.
    return generateSequence(maxOf(currentMonth, rule.startMonth)) { it.plusMonths(1) }
        .first { month -> month !in skipped && month.atDay(rule.dayOfMonth) >= today }
        .atDay(rule.dayOfMonth)
}

/** Largest-remainder integer percentages that add up to 100 unless no value is positive. */
fun studioLargestShares(values: List<Long>): List<Int> {
    // Negative values count as zero.
    val clean = values.map { BigInteger.valueOf(it.coerceAtLeast(0L)) }
    val total = clean.fold(BigInteger.ZERO) { sum, value -> sum.add(value) }
    // When nothing is positive, the result is all zeros with the same size as the input.
    if (total == BigInteger.ZERO) return values.map { 0 }

    // Each pair holds the floor of value*100/total and the remainder of that division.
    val quotients = clean.map {
        val result = it.multiply(BigInteger.valueOf(100L)).divideAndRemainder(total)
        result[0].toInt() to result[1]
    }
    val floors = quotients.map { it.first }.toMutableList()
    val remaining = 100 - floors.sum()
    // The points lost to flooring go to the largest remainders. For example, 1,1,1 floors to
    // 33,33,33 with 1 point left over. The remainders tie, and the stable sort gives that point to
    // the first index, giving 34,33,33.
    quotients.indices
        .sortedByDescending { quotients[it].second }
        .take(remaining)
        .forEach { index ->
            floors[index] += 1
        }
    return floors
}
