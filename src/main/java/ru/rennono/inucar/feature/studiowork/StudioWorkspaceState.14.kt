package ru.rennono.inucar.feature.studiowork

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Excerpt: part 14 of 15 of StudioWorkspaceState. This part publishes a client link for an order,
// revokes it, and finishes the revocation under the link lock.
// Used here, declared in other parts:
//   val linkRecords: Map<String, StudioOrderLinkRecord>
//   private fun setLinkRecords(map: Map<String, StudioOrderLinkRecord>)
//   val storageMode: String
//   private fun snapshotFor(order: StudioOrder, snapshot: StudioBookFile): StudioOrderLinkSnapshot
//   private fun checkLinkFreshness()
class StudioWorkspaceState internal constructor(
    private val scope: CoroutineScope,
    private val api: StudioOrderLinks,
    val storage: StudioBookStore,
    private val linkLock: Mutex,
) {
    private suspend fun publishClientLinkLocked(
        order: StudioOrder,
        snapshot: StudioBookFile,
        automatic: Boolean = false,
    ): String? {
        if (storageMode != "server") throw StudioLinkFailure(403)
        val existing = linkRecords[order.id.lowercase()]
        if (existing?.pendingRevocation == true) {
            throw StudioLinkFailure(409, "pending_revocation")
        }
        val publication = snapshotFor(order, snapshot)
        // Automatic calls publish only when an existing record needs a refresh for this
        // fingerprint; with no record they return null, so they never create a first link.
        if (automatic && existing?.needsRefresh(publication.fingerprint) != true) return null
        val record = api.publish(order.id, publication)
        linkRecords = storage.rememberLink(order.id, record)
        checkLinkFreshness()
        return record.url
    }

    suspend fun revokeClientLink(orderId: String) {
        // Runs in the state's own scope so the revocation completes even if the caller is cancelled.
        scope.async {
            // Failures are captured here and rethrown to the caller after await.
            runCatching {
                linkLock.withLock {
                    // The revocation mark is stored before the remote call, so a failed revoke
                    // leaves it pending and later publishes fail with 409.
                    linkRecords = storage.markLinkForRevocation(orderId)
                    checkLinkFreshness()
                    finishLinkRevocation(orderId)
                }
            }
        }.await().getOrThrow()
    }

    private suspend fun finishLinkRevocation(orderId: String) {
        api.revoke(orderId)
        // The record is cleared only after the remote revoke succeeds.
        linkRecords = storage.rememberLink(orderId, null)
        checkLinkFreshness()
    }

}
