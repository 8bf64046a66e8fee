package ru.rennono.inucar.feature.expenses.ownership

/**
 * Одна строка расходов: [title] — id строкового ресурса заголовка (отдаём id, не String), [amount] — сумма,
 * [source] — необязательная пометка об источнике (`null` — её нет).
 */
internal data class CostLine(val title: Int, val amount: Long, val source: Int? = null)
