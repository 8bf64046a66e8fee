/*
 * Exposes InUCarViewModel.openEmailSignIn as a bound no-argument function object, carrying
 * reflection metadata that names that method and its signature.
 */
package ru.rennono.inucar.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenEmailSignInReference(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ InUCarViewModel::class.java,
    /* name = */ "openEmailSignIn",
    /* signature = */ "openEmailSignIn()V",
    /* flags = */ 0
), Function0<Unit> {
    override fun invoke() {
        (receiver as InUCarViewModel).openEmailSignIn()
    }
}
