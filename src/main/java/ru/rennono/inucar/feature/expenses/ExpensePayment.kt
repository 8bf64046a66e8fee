package ru.rennono.inucar.feature.expenses

import java.time.Instant

/** Платеж по автомобилю: сумма, дата, пробег и подписи работ. */
data class ExpensePayment(
    val vehicleId: String?,
    val date: Instant?,
    val amount: Long,
    val mileage: Int?,
    val label: String,
    val workLabels: List<Int> = emptyList(),
)
