/*
 * Supplies the current wall-clock time in milliseconds as a plain function value.
 */
package ru.rennono.inucar.data

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
