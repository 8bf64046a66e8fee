package ru.rennono.inucar.feature.expenses

/**
 * Pairs a kind string with a value string.
 */
data class ExpenseLink(val kind: String, val value: String)
