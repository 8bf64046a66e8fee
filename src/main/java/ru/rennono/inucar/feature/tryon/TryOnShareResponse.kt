/*
 * Holds a share response that can carry a finished link or a bare url with its expiry.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

@Serializable
data class TryOnShareResponse(
    val job: TryOnShareJob? = null,
    val link: TryOnShareLink? = null,
    val url: String? = null,
    val expiresAt: String? = null,
) {
    /**
     * Prefers link; if link is null and url is set, builds a link from url and expiresAt; if both
     * are null, the result is null.
     */
    val availableLink: TryOnShareLink?
        get() = link ?: url?.let { TryOnShareLink(url = it, expiresAt = expiresAt) }
}
