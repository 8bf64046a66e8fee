/*
 * Exposes InUCarViewModel.back as a bound no-argument function object, carrying reflection
 * metadata that names that method and its signature.
 */
package ru.rennono.inucar.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class BackReference(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ InUCarViewModel::class.java,
    /* name = */ "back",
    /* signature = */ "back()V",
    /* flags = */ 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as InUCarViewModel).back()
    }
}
