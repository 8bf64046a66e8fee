/*
 * Bundles an EuroDraft with its expiry Instant and storage identifier.
 */
package ru.rennono.inucar.feature.europrotocol

import java.time.Instant

data class StoredEuroGuest(
    val draft: EuroDraft,
    val expiresAt: Instant,
    val storageId: String,
)
