package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/** A staff member attached to a job, with their own pay rate. */
@Serializable
data class StudioPerformer(
    val staffID: String,
    val rate: StudioPayRate,
)
