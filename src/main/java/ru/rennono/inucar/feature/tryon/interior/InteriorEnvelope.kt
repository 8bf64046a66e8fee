package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

/**
 * Сериализуемая обёртка над [InteriorJob].
 */
@Serializable
internal data class InteriorEnvelope(val job: InteriorJob)
