/*
 * Adapts TryOnFlow.pause into a no-argument callable. The receiver must be a TryOnFlow, or invoke
 * throws ClassCastException.
 */
package ru.rennono.inucar.feature.tryon

import kotlin.jvm.internal.FunctionReferenceImpl

private class ResultCardPause(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, TryOnFlow::class.java, "pause", "pause()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as TryOnFlow).pause()
}
