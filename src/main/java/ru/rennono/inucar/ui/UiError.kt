/*
 * Pairs an Int message with an optional count of remaining attempts.
 */
package ru.rennono.inucar.ui

data class UiError(val message: Int, val attemptsLeft: Int? = null)
