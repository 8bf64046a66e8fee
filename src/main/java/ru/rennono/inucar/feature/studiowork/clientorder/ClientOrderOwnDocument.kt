package ru.rennono.inucar.feature.studiowork.clientorder

import java.time.Instant

/** A document signed from this device, with an action to open it. */
data class ClientOrderOwnDocument(
    val signedAt: Instant,
    val open: () -> Unit,
)
