/*
 * Delegates to the store's legacy receipt discard and returns its Boolean result unchanged.
 */
package ru.rennono.inucar.feature.tryon

fun discardUnacceptedReceipt(
    flow: TryOnFlow,
    initial: PendingTryOn
): Boolean = flow.store.discardUnacceptedLegacyReceipt(initial)
