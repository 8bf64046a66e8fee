/*
 * Calls TryOnFlow.connect, the same target as ResultCardConnect, as a separate no-argument
 * callable. The callable is bound to a TryOnFlow receiver.
 */
package ru.rennono.inucar.feature.tryon

import kotlin.jvm.internal.FunctionReferenceImpl

private class ResultCardReconnect(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, TryOnFlow::class.java, "connect", "connect()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as TryOnFlow).connect()
}
