/*
 * Wraps ClientSignatureFlow.send as a no-argument function value bound to one flow instance.
 */
package ru.rennono.inucar.feature.account

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ClientSignatureSendRef(
  receiver: ClientSignatureFlow,
) : FunctionReferenceImpl(0, receiver, ClientSignatureFlow::class.java, "send", "send()V", 0), Function0<Unit> {
  override fun invoke() = (receiver as ClientSignatureFlow).send()
}
