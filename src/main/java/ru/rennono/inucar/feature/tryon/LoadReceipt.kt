/*
 * Runs the store's receipt recovery for an account on the IO dispatcher. The caller gets back the
 * entry and a flag.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TryOnFlow.loadReceipt(account: String): Pair<PendingTryOn?, Boolean> = withContext(Dispatchers.IO) { recoverReceipt(account) }
