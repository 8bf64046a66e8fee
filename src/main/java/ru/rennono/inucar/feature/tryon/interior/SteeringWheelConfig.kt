/*
 * Describes a steering wheel as an immutable, serializable set of seven parts, plus a companion
 * default. Changes go through copy, so callers must keep the returned instance.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

/* ── Модель ─────────────────────────────────────────────────────────────── */

@Serializable
data class SteeringWheelConfig(
    val shape: WheelShape,
    val rimEnds: RimEnds,
    val grip: Grip,
    val marker: Marker,
    val thread: Thread,
    val paddles: Paddles,
    val center: WheelCenter,
) {
    /**
     * Returns a copy with only the chosen part taken from standard. Shape, paddles and center are
     * never reset here, so resetting Grip on a wheel with custom rim ends keeps those rim ends.
     */
    internal fun reset(part: WheelPart): SteeringWheelConfig = when (part) {
        WheelPart.Rim -> copy(rimEnds = standard.rimEnds)
        WheelPart.Grip -> copy(grip = standard.grip)
        WheelPart.Marker -> copy(marker = standard.marker)
        WheelPart.Thread -> copy(thread = standard.thread)
    }

    @Serializable
    data class RimEnds(
        val material: RimMaterial,
        val carbonTint: SteeringWheelColor,
        val tachoStripe: Boolean,
    )

    @Serializable
    data class Grip(
        val material: GripMaterial,
        val carbonInserts: Boolean,
        val color: SteeringWheelColor,
    )

    @Serializable
    data class Marker(val color: SteeringWheelColor)

    @Serializable
    data class Thread(val mode: ThreadMode, val color: SteeringWheelColor)

    /**
     * Constructing Paddles with model outside 1..4 makes require throw IllegalArgumentException,
     * even when enabled is false.
     */
    @Serializable
    data class Paddles(
        val enabled: Boolean,
        val model: Int,               // 1..4
        val material: PaddleMaterial,
    ) { init { require(model in 1..4) } }

    /**
     * standard is the baseline that reset copies from, so editing it changes what every reset
     * restores.
     */
    companion object {
        /** Стандартный руль. */
        val standard = SteeringWheelConfig(
            shape = WheelShape.Closed,
            rimEnds = RimEnds(RimMaterial.Carbon, SteeringWheelColor.graphite, false),
            grip = Grip(GripMaterial.Smooth, false, SteeringWheelColor.black),
            marker = Marker(SteeringWheelColor.gold),
            thread = Thread(ThreadMode.Single, SteeringWheelColor.lightGray),
            paddles = Paddles(false, 1, PaddleMaterial.Carbon),
            center = WheelCenter.KeepOriginal,
        )
    }
}
