/*
 * Serializable invite payload with a link, an app link and an expiry.
 */
package ru.rennono.inucar.feature.studiowork.team

import kotlinx.serialization.Serializable

@Serializable
data class StudioTeamInvite(
    val link: String,
    val appLink: String,
    val expiresAt: String,
)
