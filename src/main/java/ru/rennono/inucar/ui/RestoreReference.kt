package ru.rennono.inucar.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Mirrors a Kotlin.Function0 reference to InUCarViewModel.restore.
 */
private class RestoreReference(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ InUCarViewModel::class.java,
    /* name = */ "restore",
    /* signature = */ "restore()V",
    /* flags = */ 0,
), Function0<Unit> {
    /**
     * The receiver must be an InUCarViewModel, or this cast throws ClassCastException.
     */
    override fun invoke() {
        (receiver as InUCarViewModel).restore()
    }
}
