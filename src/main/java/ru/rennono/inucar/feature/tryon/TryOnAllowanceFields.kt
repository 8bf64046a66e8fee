package ru.rennono.inucar.feature.tryon

import java.time.Instant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lenient wire form of the try-on allowance; [value] checks it and turns it into a [TryOnAllowance]. */
@Serializable
internal data class TryOnAllowanceFields(
    @SerialName("daily_left") val dailyLeft: Int? = null,
    @SerialName("daily_total") val dailyTotal: Int? = null,
    val bonus: Int? = null,
    @SerialName("resets_at") val resetsAt: String? = null,
    @SerialName("invite_link") val inviteLink: String? = null,
    @SerialName("invited_count") val invitedCount: Int? = null,
) {
    /**
     * Null when any count is missing or out of range.
     */
    fun value(): TryOnAllowance? {
        val left = dailyLeft?.takeIf { it in 0..5 } ?: return null
        val total = dailyTotal?.takeIf { it == 5 } ?: return null
        // Capped so the daily total of 5 plus the bonus stays within Int.
        val bonus = bonus?.takeIf { it in 0..Int.MAX_VALUE - 5 } ?: return null
        // A missing invite count is accepted; only a negative one rejects.
        if (invitedCount?.let { it >= 0 } == false) return null
        // An unparsable reset time is dropped rather than rejecting the whole allowance.
        val reset = resetsAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        return TryOnAllowance(left, total, bonus, reset, inviteLink)
    }
}
