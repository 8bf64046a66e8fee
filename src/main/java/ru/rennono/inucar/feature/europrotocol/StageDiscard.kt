/*
 * Runs staged.discard(id) on the IO dispatcher, suspending the caller until it returns.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun stageDiscard(staged: EuroStagedExport, id: String) {
    withContext(Dispatchers.IO) {
        staged.discard(id)
    }
}
