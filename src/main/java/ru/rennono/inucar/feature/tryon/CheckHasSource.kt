/*
 * Reports whether the store can supply an upload source for this operation.
 */
package ru.rennono.inucar.feature.tryon

fun checkHasSource(
    flow: TryOnFlow,
    initial: PendingTryOn
): Boolean = flow.store.uploadSource(initial) != null
