package ru.rennono.inucar.feature.papers.documents

import java.time.Instant
import java.util.UUID

/** One notice of damage: the vehicle it concerns and when it happened. */
data class AccidentNotice(
    val id: UUID,
    val vehicleId: UUID,
    val occurredAt: Instant,
)
