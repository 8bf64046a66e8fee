/*
 * Reports, on each call, whatever the scope's isCurrent returns at that moment.
 */
package ru.rennono.inucar.ui.wiring

/** Проверка актуальности экрана сервиса. */
internal class ServiceHostCurrentCheck(private val scope: WiringScope) : () -> Boolean {
    override fun invoke(): Boolean {
        return scope.isCurrent()
    }
}
