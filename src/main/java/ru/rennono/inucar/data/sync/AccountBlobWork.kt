/*
 * Identifies one account blob job by owner and digest, rejecting a blank owner or malformed digest
 * at construction.
 */
package ru.rennono.inucar.data.sync

import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.blobs.sha256

data class AccountBlobWork(val owner: String, val digest: String) {
    init {
        require(owner.isNotBlank() && blobShaFormat.matches(digest))
    }

    val uniqueName get() = "${ownerTag(owner)}-$digest"
    /**
     * Ignoring case here matches ownerTag's lowercasing; a null accountId never matches.
     */
    fun matches(accountId: String?) = owner.equals(accountId, ignoreCase = true)

    companion object {
        fun ownerTag(owner: String) = "account-sync-blob-${sha256(owner.lowercase().encodeToByteArray())}"
    }
}
