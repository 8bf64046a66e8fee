package ru.rennono.inucar.feature.expenses.ownership

import java.time.Instant
import java.time.ZoneId

import kotlin.math.roundToLong

import ru.rennono.inucar.feature.expenses.Expense
import ru.rennono.inucar.feature.expenses.ExpenseCategory
import ru.rennono.inucar.feature.expenses.ExpenseSpread
import ru.rennono.inucar.feature.expenses.ExpenseWindow

/**
 * Начисление одной траты на [window]. `None` — сумма целиком, если дата траты в окне. `Months` — доля
 * прошедшего времени по шкале: для страховки, купленной не раньше чем за 92 дня до начала полиса [policy]
 * и не позже его конца, шкала — срок полиса; иначе — заданное число месяцев от даты траты. `Kilometers` —
 * доля пробега от даты траты; при неизвестном пробеге — ничего.
 */
internal fun accrueExpense(
    expense: Expense,
    window: ExpenseWindow,
    mileage: OwnershipMileage,
    policy: ExpenseWindow?,
    zone: ZoneId,
): Long {
    fun accrued(window: ExpenseWindow, total: Double, instant: Instant): Long =
        accumulate(expense.amount, elapsed(window.start, instant) / total)

    // Zero or negative amounts always accrue nothing.
    if (expense.amount <= 0) return 0L
    return when (val spread = expense.spread) {
        ExpenseSpread.None -> if (expense.spentAt in window) expense.amount else 0
        is ExpenseSpread.Months -> {
            // Страховка, привязанная к полису (куплена не раньше чем за 92 дня до его начала), начисляется по сроку полиса.
            val insurance = policy?.let { if (expense.category == ExpenseCategory.Insurance &&
                expense.spentAt in it.start.minusSeconds(7948800L)..it.end) it else null }
            if (insurance != null) {
                val total = elapsed(insurance.start, insurance.end)
                // Each endpoint is rounded on its own, so consecutive windows telescope and
                // together accrue exactly the full amount over the whole scale.
                accrued(insurance, total, window.end) - accrued(insurance, total, window.start)
            } else {
                // Без подходящего полиса — шкала от даты траты.
                val term = ExpenseWindow(expense.spentAt, expense.spentAt.atZone(zone).plusMonths(spread.count.toLong()).toInstant())
                val total = elapsed(term.start, term.end)
                accrued(term, total, window.end) - accrued(term, total, window.start)
            }
        }
        is ExpenseSpread.Kilometers -> {
            // If the expense is dated at or after the window end, nothing has accrued yet and
            // mileage is never queried.
            if (expense.spentAt >= window.end) return 0
            val upper = mileage.kilometers(expense.spentAt, window.end) ?: return 0
            // Unknown mileage at the window start counts as 0 km, so everything accrued up to the
            // end falls in this window. Example: 1000 spread over 10000 km, with 2000 and 5000 km,
            // gives 500 - 200 = 300.
            val lower = mileage.kilometers(expense.spentAt, window.start) ?: 0
            // Начисленное к концу окна минус начисленное к его началу.
            accumulate(expense.amount, upper.toDouble() / spread.distance) - accumulate(expense.amount, lower.toDouble() / spread.distance)
        }
    }
}

/**
 * Доля полного взноса, округлённая до целого. Доля ограничена [0, 1]: за пределами шкалы — не больше взноса.
 */
private fun accumulate(amount: Long, part: Double): Long = (amount * part.coerceIn(0.0, 1.0)).roundToLong()
