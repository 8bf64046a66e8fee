/*
 * Marks the operation paused in the store and returns what the store yields, which may be null.
 */
package ru.rennono.inucar.feature.tryon

internal fun TryOnFlow.markPaused(operation: PendingTryOn): PendingTryOn? = store.setPaused(operation, true)
