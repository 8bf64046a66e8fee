/*
 * Holds a fine's number text and an optional amount in rubles.
 */
package ru.rennono.inucar.feature.expenses

data class ExpenseFine(val number: String, val rubles: Long?)
