/*
 * Lists the interior materials, each carrying an rgb Int that is visible only inside the module.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InteriorMaterial(internal val rgb: Int) {
    /**
     * SerialName fixes the JSON spelling, so renaming a constant keeps stored looks decodable.
     */
    @SerialName("smoothLeather") SmoothLeather(0x75_54_43),
    @SerialName("perforatedLeather") PerforatedLeather(0x51_46_3E),
    @SerialName("alcantara") Alcantara(0x56_54_5B),
    @SerialName("fabric") Fabric(0x6B_64_60),
    @SerialName("carbon") Carbon(0x27_2A_2D),
    @SerialName("brushedAluminum") BrushedAluminum(0x9C_A1_A6),
    @SerialName("blackGloss") BlackGloss(0x13_15_18),
    @SerialName("matteWalnut") MatteWalnut(0x82_56_33),
    @SerialName("darkAsh") DarkAsh(0x52_49_45),
}
