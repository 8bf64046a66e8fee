/*
 * Checks ownership, then pins the result by running PinCacheWrite on Dispatchers.IO. The check
 * throws before the write, so nothing is pinned when isCurrentOwner returns false.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.wiring.WiringScope

internal class PinOwnerCheck(
    private val local: LocalRecords,
    private val frame: WiringScope,
    private val cache: TryOnResultCache,
    private val owner: String,
    private val reference: ResultReference,
    private val afterFrame: DownloadedMedia,
    private val beforeFrame: DownloadedMedia?,
) {
    suspend fun run() {
        check(isCurrentOwner(local, frame))
        // The cache write runs on the IO pool, and run suspends until the write completes, so any
        // exception it throws reaches the caller.
        withContext(Dispatchers.IO) {
            PinCacheWrite(
                cache = cache,
                owner = owner,
                reference = reference,
                afterFrame = afterFrame,
                beforeFrame = beforeFrame,
            ).run()
        }
    }
}
