/*
 * Serializable record of a guest draft's credential, its driver part, a sent flag and an optional
 * result.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

@Serializable
data class GuestDraftFields(
    val credential: String,
    val part: EuroDriver,
    val sent: Boolean,
    val result: EuroDriver?,
)
