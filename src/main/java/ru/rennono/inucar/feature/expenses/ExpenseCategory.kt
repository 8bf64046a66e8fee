package ru.rennono.inucar.feature.expenses

/**
 * Категория расхода. wire — строковое представление категории.
 */
enum class ExpenseCategory(val wire: String) {
    /**
     * Each wire string should stay distinct, since it is the string form of its category.
     */
    Fuel("fuel"),
    Wash("wash"),
    Tires("tires"),
    Parking("parking"),
    Toll("toll"),
    Insurance("insurance"),
    Tax("tax"),
    Fine("fine"),
    Repair("repair"),
    Supplies("supplies"),
    Storage("storage"),
    Other("other"),
    ;

    /** Фиксированные платежи: страховка, налог, штраф, хранение. */
    val isFixed: Boolean get() = this in setOf(Insurance, Tax, Fine, Storage)

    /** Распределение по умолчанию: страховка и налог — на 12 месяцев, хранение — на месяц. */
    val defaultSpread: ExpenseSpread
        get() = when (this) {
            // Fine is fixed but still falls to None, so only Insurance, Tax and Storage are spread
            // by default.
            Insurance, Tax -> ExpenseSpread.Months(12)
            Storage -> ExpenseSpread.Months(1)
            else -> ExpenseSpread.None
        }
}
