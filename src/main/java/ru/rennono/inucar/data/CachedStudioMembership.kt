/*
 * Caches a studio membership alongside the account ID it was stored for.
 */
package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedStudioMembership(
    val accountId: String,
    val membership: StudioMembership,
) {
    /**
     * Returns null when no account is current or the IDs differ beyond letter case.
     */
    fun forAccount(current: String?): StudioMembership? =
        if (current != null && accountId.equals(current, ignoreCase = true)) membership else null
}
