/*
 * Turns WiringScope.isCurrent into a () -> Boolean re-checked per call.
 */
package ru.rennono.inucar.ui.wiring

private class QuoteCurrentCheck(private val scope: WiringScope) : () -> Boolean {
    override fun invoke(): Boolean = scope.isCurrent()
}
