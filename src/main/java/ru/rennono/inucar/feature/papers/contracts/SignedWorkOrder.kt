package ru.rennono.inucar.feature.papers.contracts

import java.time.Instant
import java.util.UUID

/** A work order the client has signed. */
data class SignedWorkOrder(
    val requestId: UUID,
    val studioName: String,
    val number: String,
    val totalRubles: Long,
    val carTitle: String,
    val plate: String?,
    val vin: String?,
    val signedAt: Instant,
    val signerName: String,
    val documentSha256: String,
)
