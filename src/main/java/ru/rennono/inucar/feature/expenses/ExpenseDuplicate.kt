package ru.rennono.inucar.feature.expenses

/** Найденный дубль расхода. */
internal data class ExpenseDuplicate(val service: Boolean, val payment: ExpensePayment)
