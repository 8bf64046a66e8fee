/*
 * Five fixed page values; declaration order sets each constant's ordinal.
 */
package ru.rennono.inucar.feature.expenses

internal enum class ExpensePage {
    Feed,
    Detail,
    Edit,
    Ownership,
    Purchase,
}
