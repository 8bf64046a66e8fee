package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

/**
 * Error body of the form {"error":"<code>"}.
 */
@Serializable
internal data class InteriorErrorEnvelope(val error: String? = null)
