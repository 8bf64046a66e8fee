package ru.rennono.inucar.ui.wiring

/**
 * Function object reporting whether the captured scope is still current.
 */
internal class EuroprotocolIsCurrent(
    private val scope: WiringScope,
) : () -> Boolean {
    /**
     * Bound reference to [WiringScope.isCurrent] of the captured scope.
     */
    override fun invoke(): Boolean = scope.isCurrent()
}
