/*
 * Counts an upload as succeeded when the store reports no upload source for it.
 */
package ru.rennono.inucar.feature.tryon

private fun TryOnFlow.uploadSucceeded(current: PendingTryOn): Boolean = store.uploadSource(current) == null
