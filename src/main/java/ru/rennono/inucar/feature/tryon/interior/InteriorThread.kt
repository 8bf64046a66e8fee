/*
 * Serializable thread colors, written under their kebab-case SerialNames. In-tone carries a null
 * RGB, while each other color carries a concrete RGB value.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InteriorThread(internal val rgb: Int?) {
    @SerialName("in-tone") InTone(null),
    @SerialName("black") Black(InteriorColor.black.rgb),
    @SerialName("graphite") Graphite(InteriorColor.graphite.rgb),
    @SerialName("light-gray") LightGray(InteriorColor.lightGray.rgb),
    @SerialName("cream") Cream(InteriorColor.cream.rgb),
    @SerialName("cognac") Cognac(InteriorColor.cognac.rgb),
    /**
     * Red and gold use literal RGB values rather than InteriorColor entries.
     */
    @SerialName("red") Red(0xe04e4e),
    @SerialName("gold") Gold(0xe4bb69),
}
