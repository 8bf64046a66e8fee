/*
 * Serializable studio client record; createdAt goes through StudioInstantSerializer.
 */
package ru.rennono.inucar.feature.studiowork

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class StudioClient(
    val id: String,
    @Serializable(with = StudioInstantSerializer::class)
    val createdAt: Instant,
    val name: String,
    val phone: String = "",
    val comment: String = "",
    val organization: String? = null,
    val inn: String? = null,
)
