/*
 * Runs staged.prepare(id, bytes) on the IO dispatcher, suspending the caller until it returns.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun stagePrepare(staged: EuroStagedExport, id: String, bytes: ByteArray) {
    withContext(Dispatchers.IO) {
        staged.prepare(id, bytes)
    }
}
