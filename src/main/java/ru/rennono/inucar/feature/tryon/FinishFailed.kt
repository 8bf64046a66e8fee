/*
 * Passes the failed operation to the store's finish call and returns nothing.
 */
package ru.rennono.inucar.feature.tryon

fun finishFailed(
    flow: TryOnFlow,
    failed: PendingTryOn
) {
    flow.store.finish(failed)
}
