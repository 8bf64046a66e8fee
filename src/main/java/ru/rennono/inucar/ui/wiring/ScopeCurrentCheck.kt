/*
 * Adapts WiringScope.isCurrent into a () -> Boolean evaluated on each call.
 */
package ru.rennono.inucar.ui.wiring

private class ScopeCurrentCheck(private val scope: WiringScope) : () -> Boolean {
    override fun invoke(): Boolean = scope.isCurrent()
}
