package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/**
 * Stages of the lead funnel. Constant names are the serialized strings.
 */
@Serializable
enum class StudioLeadStage {
    new,
    contacted,
    booked,
    lost,
}
