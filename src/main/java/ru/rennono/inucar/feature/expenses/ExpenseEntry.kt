/*
 * Converts expense form input into stored values: quick category order, a kopeck amount, a new day
 * at the same local time, and a field-by-field merge of an edit.
 */
package ru.rennono.inucar.feature.expenses

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Пять быстрых категорий, удерживая выбранную. */
internal fun quickCategories(
    selected: ExpenseCategory,
    ranked: List<ExpenseCategory>,
): List<ExpenseCategory> {
    // Ranked categories come first, then the remaining categories, up to five distinct.
    val quick = (ranked + ExpenseCategory.entries).distinct().take(5)
    if (selected in quick) return quick
    // A selection outside the five replaces the fifth entry.
    return quick.take(4) + selected
}

/**
 * Empty parts count as zero, so "12" and "5" give 1205; kopecks outside 0..99, negative roubles,
 * or an amount that overflows Long give null.
 */
internal fun editAmount(rubles: String, kopecks: String): Long? {
    val roubles = rubles.ifEmpty { "0" }.toLongOrNull()?.takeIf { it >= 0 } ?: return null
    val cents = kopecks.ifEmpty { "0" }.toIntOrNull()?.takeIf { it in 0..99 } ?: return null
    if (roubles > (Long.MAX_VALUE - cents) / 100) return null
    return roubles * 100 + cents
}

internal fun editExpenseDate(original: Instant, day: LocalDate, zone: ZoneId): Instant {
    val current = original.atZone(zone)
    return if (current.toLocalDate() == day) original
    else day.atTime(current.toLocalTime()).atZone(zone).toInstant()
}

/**
 * A field the form changed relative to original wins; otherwise current's value stays, which keeps
 * changes made to current since then. Fuel follows the form when either fuel or category changed.
 */
internal fun mergeExpenseEdit(original: Expense, form: Expense, current: Expense): Expense {
    val merged = current.copy(
        spentAt = if (form.spentAt != original.spentAt) form.spentAt else current.spentAt,
        category = if (form.category != original.category) form.category else current.category,
        amount = if (form.amount != original.amount) form.amount else current.amount,
        odometer = if (form.odometer != original.odometer) form.odometer else current.odometer,
        place = if (form.place != original.place) form.place else current.place,
        note = if (form.note != original.note) form.note else current.note,
        spread = if (form.spread != original.spread) form.spread else current.spread,
        oneOff = if (form.oneOff != original.oneOff) form.oneOff else current.oneOff,
        fuel = if (form.fuel == original.fuel && form.category == original.category) current.fuel
        else form.fuel,
    )
    // Only fuel expenses keep fuel details.
    return if (merged.category == ExpenseCategory.Fuel) merged else merged.copy(fuel = null)
}
