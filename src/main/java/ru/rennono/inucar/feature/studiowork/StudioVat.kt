package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** VAT setting: exactly one of none or included (percent). */
@Serializable
data class StudioVat(
    val none: JsonObject? = null,
    val included: Included? = null,
) {
    init {
        // Exactly one must be set; both or neither throws IllegalArgumentException.
        require((none == null) != (included == null))
    }

    @Serializable
    data class Included(val percent: Int)
}
