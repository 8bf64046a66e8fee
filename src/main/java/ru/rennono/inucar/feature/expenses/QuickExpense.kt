package ru.rennono.inucar.feature.expenses

import java.time.Instant
import kotlin.math.roundToLong

/**
 * Черновик записи расхода в состоянии ввода. Цифры вводятся экранной цифровой клавиатурой
 * и хранятся по полям как строки.
 */
data class QuickExpense(
    val category: ExpenseCategory = ExpenseCategory.Fuel,
    val amount: String = "",
    val liters: String = "",
    val odometer: String = "",
    val grade: FuelGrade? = null,
    val full: Boolean = true,
    val unitPrice: String = "",
    val calculatedLiters: Double? = null,
    val place: String? = null,
    val yesterday: Boolean = false,
    val spread: ExpenseSpread = ExpenseSpread.None,
    val oneOff: Boolean = false,
) {
    /** К оплате в копейках. */
    val kopecks: Long get() = (amount.toLongOrNull() ?: 0) * 100

    /** Литры: посчитанные от цены за литр или введённые явно в десятых долях. */
    val volume: Double? get() = calculatedLiters ?: liters.toIntOrNull()?.let { it / 10.0 }

    /** Цена за литр в копейках из «к оплате» и литров. */
    val unitKopecks: Long?
        get() = validLiters(volume)?.takeIf { kopecks > 0 }
            ?.let { (kopecks / it).roundToLong() }

    /** Смена категории сбрасывает топливные поля, место и распределение расхода. */
    fun select(value: ExpenseCategory): QuickExpense =
        if (value == category) {
            // Reselecting the current category returns this draft unchanged, so entered fuel
            // fields and the chosen spread survive.
            this
        } else {
            copy(
                category = value,
                liters = "",
                grade = null,
                full = true,
                unitPrice = "",
                calculatedLiters = null,
                place = null,
                spread = value.defaultSpread,
            )
        }

    fun digit(field: EntryField, digit: Char): QuickExpense {
        // Leading zeros go before the length cap, so "0" then '7' gives "7". Digits beyond
        // field.digits are ignored.
        val value = (digits(field) + digit).trimStart('0').take(field.digits)
        // When only zeros were typed, the odometer keeps "0" and other fields go blank.
        return withDigits(field, value.ifEmpty { if (field == EntryField.Odometer) "0" else "" })
    }

    /**
     * Erasing an empty field leaves it empty.
     */
    fun erase(field: EntryField): QuickExpense = withDigits(field, digits(field).dropLast(1))

    private fun digits(field: EntryField): String = when (field) {
        EntryField.Amount -> amount
        EntryField.Liters -> liters
        EntryField.Odometer -> odometer
        EntryField.UnitPrice -> unitPrice
    }

    /**
     * Записывает цифры в поле. Ввод суммы или литров сбрасывает цену за литр,
     * а ввод цены за литр пересчитывает литры из суммы, если результат допустим.
     */
    private fun withDigits(field: EntryField, value: String): QuickExpense = when (field) {
        // calculatedLiters is kept, so litres derived from the old price remain until a price or
        // litres are typed again.
        EntryField.Amount -> copy(amount = value, unitPrice = "")

        // Clearing calculatedLiters makes volume fall back to the typed tenths.
        EntryField.Liters -> copy(liters = value, unitPrice = "", calculatedLiters = null)

        // Litres are rounded to hundredths. A zero or unparsable price, or a result validLiters
        // rejects, keeps the previous calculatedLiters.
        EntryField.UnitPrice -> copy(
            unitPrice = value,
            calculatedLiters = value.toLongOrNull()
                ?.takeIf { it > 0 }
                ?.let { rub -> validLiters((kopecks.toDouble() / rub * 100).roundToLong() / 100.0) }
                ?: calculatedLiters,
        )

        EntryField.Odometer -> copy(odometer = value)
    }

    /**
     * Топливные данные добавляются только для заправки и только если введены литры или марка.
     */
    fun toExpense(id: String, vehicleId: String?, date: Instant): Expense {
        // Derived litres take priority over typed ones, as in volume.
        val liters = validLiters(volume)
        return Expense(
            id = id,
            vehicleId = vehicleId,
            spentAt = date,
            category = category,
            amount = kopecks,
            odometer = validOdometer(odometer.toIntOrNull()?.takeIf { it > 0 }),
            place = place,
            spread = spread,
            oneOff = oneOff,
            fuel =
                if (category == ExpenseCategory.Fuel && (liters != null || grade != null)) {
                    // full is stored even when only the grade is set.
                    ExpenseFuel(liters = liters, full = full, grade = grade)
                } else {
                    null
                },
        )
    }
}
