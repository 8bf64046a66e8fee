/*
 * Runs the given suspending block once and returns its result unchanged.
 */
package ru.rennono.inucar.data

internal suspend fun <T> sessionRequest(block: suspend () -> T): T =
    block()
