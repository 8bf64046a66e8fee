package ru.rennono.inucar.ui.profile

// Rethrows the given throwable, cast to T, without wrapping it.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // T is erased, so this cast is never checked at runtime.
    throw thrown as T
}
