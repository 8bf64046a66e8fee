package ru.rennono.inucar.feature.expenses

import java.time.Instant
import kotlin.math.roundToLong

/**
 * Расход.
 */
data class Expense(
    val id: String,
    /** Привязка к машине. Может быть null (расход без машины). */
    val vehicleId: String?,
    val spentAt: Instant,
    val category: ExpenseCategory,
    /** Сумма расхода. */
    val amount: Long,
    val odometer: Int? = null,
    val place: String? = null,
    val note: String = "",
    /** Фото расхода. null — фото нет. */
    val photo: String? = null,
    /** Хеш фото. */
    val photoSha: String? = null,
    val spread: ExpenseSpread = ExpenseSpread.None,
    val oneOff: Boolean = false,
    val fuel: ExpenseFuel? = null,
    val link: ExpenseLink? = null,
    /** Происхождение записи; по умолчанию "manual". */
    val source: String = "manual",
) {
    /** Цена единицы — вычисляется из суммы и литров; null, если литров нет или их не больше нуля. */
    val pricePerUnit: Long?
        get() {
            // Missing, zero or negative liters yield null, so the division below never divides by
            // zero.
            val liters = fuel?.liters?.takeIf { it > 0 } ?: return null
            // Rounds to the nearest whole unit, e.g. amount 4999 over 40.0 liters gives 124.975,
            // returned as 125.
            return (amount / liters).roundToLong()
        }
}
