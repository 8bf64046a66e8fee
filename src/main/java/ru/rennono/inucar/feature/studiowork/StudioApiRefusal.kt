package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

/**
 * Decoding requires an "error" field; renaming the property changes the expected key.
 */
@Serializable
private data class StudioApiRefusal(val error: String)
