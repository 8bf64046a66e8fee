package ru.rennono.inucar.data

import java.time.Instant

/**
 * Try-on quota: daily remaining and total, bonus, reset instant, invite link and invite count.
 */
internal data class TryOnAllowance(
    val dailyLeft: Int,
    val dailyTotal: Int,
    val bonus: Int,
    val resetsAt: Instant,
    val inviteLink: String,
    val invitedCount: Int,
)
