package ru.rennono.inucar.data

import java.time.Instant

/**
 * Studio state: unavailable, or available with an optional account and an optional archive
 * instant.
 */
sealed interface StudioStatus {
    data object Unavailable : StudioStatus

    data class Available(
        val account: StudioAccount?,
        val archive: Instant? = null,
    ) : StudioStatus
}
