package ru.rennono.inucar.feature.tryon.interior

import java.io.IOException

/**
 * An interior failure: the issue, an optional reason, and whether a refund was reported.
 */
internal class InteriorFailure(
    val issue: InteriorIssue,
    val reason: String? = null,
    val refunded: Boolean = false,
) : IOException()

internal suspend inline fun <Result> renderInteriorOnline(
    offline: Boolean,
    block: suspend () -> Result,
): Result {
    // When offline, the block never runs.
    if (offline) throw InteriorFailure(InteriorIssue.Offline)
    return block()
}
