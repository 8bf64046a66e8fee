package ru.rennono.inucar.feature.expenses

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/**
 * All categories ordered by use in the current six-hour slot of the day over the
 * last 90 days, then by total use, then by the latest use, then by declaration order.
 */
fun rankedCategories(
    entries: List<Expense>,
    now: Instant,
    zone: ZoneId,
): List<ExpenseCategory> {
    // Entries dated after now are excluded.
    val recent = entries
        .filter { it.spentAt >= now.minusSeconds(90 * 86_400L) && it.spentAt <= now }
        .groupBy { it.category }
    // The day splits into four slots, 0..3. For example, 14:30 gives slot 2, which covers
    // 12:00–17:59 in the given zone.
    val slot = now.atZone(zone).hour / 6
    fun countInSlot(c: ExpenseCategory) =
        recent[c].orEmpty().count { it.spentAt.atZone(zone).hour / 6 == slot }

    return ExpenseCategory.entries.sortedWith(
        compareByDescending<ExpenseCategory> { countInSlot(it) }
            .thenByDescending { recent[it].orEmpty().size }
            .thenByDescending { c -> recent[c]?.maxOfOrNull { it.spentAt } }
            .thenBy { it.ordinal },
    )
}

/**
 * Up to three most frequent amounts of the last 180 days; an amount within ±250 rubles
 * of an already kept one is merged into it. Order: count, recency, amount.
 */
fun typicalAmounts(entries: List<Expense>, category: ExpenseCategory, now: Instant): List<Long> {
    val recent = entries.filter {
        it.category == category && it.amount > 0 &&
                it.spentAt >= now.minusSeconds(180 * 86_400L) && it.spentAt <= now
    }
    val hints = recent.groupBy { it.amount }
        .map { (amount, group) -> Hint(amount, group.size, group.maxOf { it.spentAt }) }
        .sortedWith(hintOrder)

    val merged = mutableListOf<Hint>()
    for (hint in hints) {
        val near = merged.indices.filter {
            // 25_000 kopecks is 250 rubles. Hints arrive in hintOrder, so the most frequent amount
            // becomes the kept center and nearby amounts only add their count; when several
            // centers are in range, the closest one wins.
            abs(merged[it].center - hint.center) <= 25_000L
        }.minByOrNull { abs(merged[it].center - hint.center) }
        if (near == null) merged += hint
        else merged[near] = merged[near].let {
            it.copy(count = it.count + hint.count, latest = maxOf(hint.latest, it.latest))
        }
    }
    // Re-sorted because merging changed counts and latest times.
    return merged.sortedWith(hintOrder).take(3).map { it.center }
}

/** Rounds a kopeck amount to whole rubles. */
fun roundToRubles(amount: Long): Long {
    val rubles = amount / 100
    // For non-negative amounts, halves round up: 12_350 → 124 and 12_349 → 123.
    return rubles + if (amount % 100 >= 50) 1 else 0
}

/** Recently used places in this category (newest first, unique, up to 4). */
fun recentPlaces(entries: List<Expense>, category: ExpenseCategory): List<String> =
    entries.filter { it.category == category }
        .sortedWith(expenseOrder.reversed())
        .mapNotNull { it.place }
        .distinctBy { it.lowercase() }
        .take(4)

/**
 * Repair with a maintenance marker (oil, filter, spark plug, brakes, scheduled service,
 * or the separate word "то") → suggest creating a service record. Pure heuristic, no side effects.
 */
fun suggestsService(category: ExpenseCategory, place: String?): Boolean {
    if (category != ExpenseCategory.Repair || place.isNullOrEmpty()) return false
    val text = place.lowercase()
    if (serviceMarkers.any { text.contains(it) }) return true
    // "то" must be a whole word, because as a substring it would match many unrelated words.
    return "то" in wordSeparator.split(text)
}

/**
 * Payments from the service/detailing journals that match the expense
 * (same amount for the vehicle within ±3 days). Empty when there are no sources,
 * the amount is not positive or the category cannot duplicate journal data.
 */
internal fun findExpenseDuplicates(
    expense: Expense,
    sources: ExpenseSources?,
): List<ExpenseDuplicate> {
    if (expense.amount <= 0 || expense.category !in duplicateCategories || sources == null) {
        return emptyList()
    }
    val from = expense.spentAt.minusSeconds(3 * 86_400L)
    val to = expense.spentAt.plusSeconds(3 * 86_400L)
    fun matches(list: List<ExpensePayment>) = list.forVehicle(expense.vehicleId).filter {
        // Payments without a date never match. The window is inclusive at both ends.
        it.amount == expense.amount && it.date != null &&
                it.date >= from && it.date <= to
    }
    // The flag is true for service matches and false for detailing; service matches come first.
    return matches(sources.service).map { ExpenseDuplicate(true, it) } +
            matches(sources.detailing).map { ExpenseDuplicate(false, it) }
}

private val hintOrder: Comparator<Hint> = compareByDescending<Hint> { it.count }
    .thenByDescending { it.latest }
    .thenByDescending { it.center }

/** Keywords that suggest a repair was in fact scheduled maintenance. */
private val serviceMarkers = listOf(
    "масл", "фильтр", "свеч", "антифриз", "тормозн", "колодк", "грм",
    "регламент", "oil", "filter", "spark plug", "coolant", "brake",
    "timing belt", "scheduled service", "yağ", "filtre", "buji", "antifriz",
    "fren", "triger", "periyodik bakım", "mühərrik yağı", "filtr", "şam", "əyləc", "qayış",
    "planlı texniki xidmət",
)

/** Splits text into words of letters and digits. */
private val wordSeparator = Regex("[^\\p{L}\\p{N}]+")

/** Categories where a matching service/detailing payment is a duplicate. */
private val duplicateCategories = setOf(
    ExpenseCategory.Repair, ExpenseCategory.Supplies, ExpenseCategory.Wash,
    ExpenseCategory.Tires, ExpenseCategory.Other,
)
