/*
 * Holds one serializable team member and turns its state plus stored timestamp strings into a
 * string resource id and an optional instant for display.
 */
package ru.rennono.inucar.feature.studiowork.team

import java.time.Instant

import kotlinx.serialization.Serializable

import ru.rennono.inucar.R

@Serializable
data class StudioTeamMember(
    val id: String,
    val displayName: String,
    val role: StudioTeamRole,
    val state: StudioTeamState,
    val staffId: String? = null,
    private val inviteExpiresAt: String? = null,
    private val lastSeenAt: String? = null,
) {
    /**
     * Returns a string resource id and an instant that is non-null only for a seen active member
     * or a still-valid invite link.
     */
    fun timing(now: Instant): Pair<Int, Instant?> =
        when (state) {
            // When studioInstant returns null for lastSeenAt, an active member falls back to the
            // plain active label.
            StudioTeamState.active -> studioInstant(lastSeenAt)?.let { instant ->
                R.string.swb_team_seen to instant
            } ?: (R.string.swb_team_active to null)
            StudioTeamState.invited -> {
                val expiresAt = studioInstant(inviteExpiresAt)
                if (expiresAt == null) {
                    R.string.swb_team_no_link to null
                } else if (expiresAt <= now) {
                    R.string.swb_team_link_expired to null
                } else {
                    R.string.swb_team_link_valid to expiresAt
                }
            }
            StudioTeamState.disabled -> R.string.swb_team_disabled to null
        }
}
