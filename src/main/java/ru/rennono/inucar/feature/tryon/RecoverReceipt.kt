/*
 * Hands off directly to the store's recovery load, which returns the entry and a flag.
 */
package ru.rennono.inucar.feature.tryon

internal fun TryOnFlow.recoverReceipt(account: String): Pair<PendingTryOn?, Boolean> = store.loadForRecovery(account)
