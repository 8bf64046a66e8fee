/*
 * Function object bound to an InUCarViewModel; invoking it opens the personal try-on through
 * openPersonalTryOn().
 */
package ru.rennono.inucar.ui.wiring

private class StudiosTryOnRef(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        ru.rennono.inucar.ui.InUCarViewModel::class.java,
        "openPersonalTryOn",
        "openPersonalTryOn()V",
        0,
    ),
    kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        // Delegates to openTryOn, which can also be called directly.
        openTryOn()
    }

    fun openTryOn() {
        (this.receiver as ru.rennono.inucar.ui.InUCarViewModel).openPersonalTryOn()
    }
}
