/*
 * Internal serializable type holding one error string in its field.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
internal data class StudioApiRefusal(val error: String)
