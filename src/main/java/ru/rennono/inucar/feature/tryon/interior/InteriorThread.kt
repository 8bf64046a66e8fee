package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names are the wire values, so renaming one breaks decoding.
 */
@Serializable
enum class InteriorThread(internal val rgb: Int?) {
    /**
     * Null rgb: no colour of its own.
     */
    @SerialName("in-tone") InTone(null),
    @SerialName("black") Black(InteriorColor.Black.rgb),
    @SerialName("graphite") Graphite(InteriorColor.Graphite.rgb),
    @SerialName("light-gray") LightGray(InteriorColor.LightGray.rgb),
    @SerialName("cream") Cream(InteriorColor.Cream.rgb),
    @SerialName("cognac") Cognac(InteriorColor.Cognac.rgb),
    @SerialName("red") Red(0xe04e4e),
    @SerialName("gold") Gold(0xe4bb69),
}
