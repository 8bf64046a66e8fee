/*
 * Function object bound to a WiringScope; invoking it returns that scope's isCurrent().
 */
package ru.rennono.inucar.ui.wiring

private class RootEffectsIsCurrent(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        ru.rennono.inucar.ui.wiring.WiringScope::class.java,
        "isCurrent",
        "isCurrent()Z",
        0,
    ),
    kotlin.jvm.functions.Function0<Boolean> {
    /**
     * Casts the receiver to WiringScope, so any other receiver throws ClassCastException.
     */
    override fun invoke(): Boolean = (this.receiver as ru.rennono.inucar.ui.wiring.WiringScope).isCurrent()
}
