package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

/**
 * One plate made of several figures.
 *
 * @property layout how the figures are arranged inside the plate.
 * @property figures the figures forming the plate.
 * @property onTop whether the plate is placed on top.
 */
@Serializable
data class GuidePlate(
    val layout: Layout,
    val figures: List<GuideFigure>,
    val onTop: Boolean = false,
) {
    /** How the figures of a [GuidePlate] are arranged. */
    @Serializable
    enum class Layout { row, table }
}
