/*
 * Rereads the stored try-on by the operation's account id rather than by its key.
 */
package ru.rennono.inucar.feature.tryon

internal fun TryOnFlow.reloadOperation(operation: PendingTryOn): PendingTryOn? = store.load(operation.accountId)
