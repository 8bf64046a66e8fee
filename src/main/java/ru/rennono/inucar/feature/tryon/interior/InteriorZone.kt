/*
 * Serializable interior zone that decides which materials and colors stay available and whether
 * stitching applies; Seats and Doors share one option set in every property.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Зона определяет, какие материалы и цвета остаются доступными.
@Serializable
enum class InteriorZone {
    /**
     * SerialName fixes the serialized names, so renaming a constant keeps stored data readable.
     */
    @SerialName("seats")     Seats,
    @SerialName("doors")     Doors,
    @SerialName("decor")     Decor,
    @SerialName("headliner") Headliner;

    /**
     * Each read builds a new list; Fabric and Alcantara appear for both upholstery and headliner.
     */
    val materials: List<InteriorMaterial> get() = when (this) {
        Seats, Doors -> listOf(
            InteriorMaterial.SmoothLeather,
            InteriorMaterial.PerforatedLeather,
            InteriorMaterial.Alcantara,
            InteriorMaterial.Fabric,
        )
        Decor -> listOf(
            InteriorMaterial.Carbon,
            InteriorMaterial.BrushedAluminum,
            InteriorMaterial.BlackGloss,
            InteriorMaterial.MatteWalnut,
            InteriorMaterial.DarkAsh,
        )
        Headliner -> listOf(
            InteriorMaterial.Fabric,
            InteriorMaterial.Alcantara,
        )
    }

    val colors: List<InteriorColor> get() = when (this) {
        Seats, Doors -> InteriorColor.palette
        // Decor offers no colors; callers receive an empty list, never null.
        Decor -> emptyList()
        Headliner -> listOf(
            InteriorColor.black, InteriorColor.graphite,
            InteriorColor.cream, InteriorColor.lightGray,
        )
    }

    val supportsStitch: Boolean get() = this == Seats || this == Doors
}
