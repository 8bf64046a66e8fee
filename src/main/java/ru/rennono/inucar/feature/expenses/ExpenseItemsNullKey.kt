package ru.rennono.inucar.feature.expenses

/**
 * Default per-item mapping for the expense list: returns null for every item.
 */
private val ExpenseItemsNullKey: (Any?) -> Any? = { null }
