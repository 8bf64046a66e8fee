/*
 * Holds an owner's signing request with its status, optional link, validity window and signer
 * details; status may be null.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import java.time.Instant

class StudioOwnerSignRequest(
    val id: String,
    val status: Status?,
    val url: String?,
    val createdAt: Instant,
    val expiresAt: Instant,
    val signedAt: Instant?,
    val signerName: String?,
) {
    enum class Status {
        Pending,
        Signed,
        Changed,
        Expired,
    }
}
