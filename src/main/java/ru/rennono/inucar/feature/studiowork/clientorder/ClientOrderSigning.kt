/*
 * Holds one signing request's identifier, status and expiry; signedAt is nullable while expiresAt
 * is not.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import java.time.Instant

data class ClientOrderSigning(
    val requestId: String,
    val status: Status,
    val expiresAt: Instant,
    val signedAt: Instant?,
) {
    enum class Status { pending, changed, expired, signed, closed }
}
