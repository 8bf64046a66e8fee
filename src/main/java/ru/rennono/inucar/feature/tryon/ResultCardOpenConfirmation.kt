/*
 * Adapts TryOnRenderConfirmation.open into a no-argument callable. Invoke casts the stored
 * receiver, so any other type throws ClassCastException.
 */
package ru.rennono.inucar.feature.tryon

import kotlin.jvm.internal.FunctionReferenceImpl

private class ResultCardOpenConfirmation(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, TryOnRenderConfirmation::class.java, "open", "open()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as TryOnRenderConfirmation).open()
}
