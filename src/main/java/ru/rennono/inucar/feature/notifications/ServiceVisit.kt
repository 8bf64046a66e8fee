/*
 * Records one service visit: its time, an optional km reading and its id.
 */
package ru.rennono.inucar.feature.notifications

import java.time.Instant

internal data class ServiceVisit(
    val performedAt: Instant,
    val km: Int?,
    val id: String
)
