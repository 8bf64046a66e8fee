/*
 * Turns a raw two-vehicle sketch into a EuroSketch, first checking that the impact point is set,
 * both angles are finite and every point lies in the unit square, then rounding the angles to
 * whole degrees.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

@Serializable
data class SchemeSketch(
    val a: EuroPoint,
    val b: EuroPoint,
    val angleA: Double,
    val angleB: Double,
    val endA: EuroPoint? = null,
    val endB: EuroPoint? = null,
    val impact: EuroPoint? = null,
    val roads: List<List<EuroPoint>>,
    val roadNote: String,
) {
    /**
     * Any failed check throws IllegalArgumentException through require.
     */
    fun validated(): EuroSketch {
        require(impact != null)
        require(angleA.isFinite() && angleB.isFinite())
        listOfNotNull(a, b, impact, endA, endB).forEach { require(it.isNormalized) }
        roads.flatten().forEach { require(it.isNormalized) }
        return EuroSketch(a, b, angleA.normalizedAngle(), angleB.normalizedAngle(), endA, endB, impact, roads, roadNote)
    }

    private val EuroPoint.isNormalized: Boolean
        get() = x in 0.0..1.0 && y in 0.0..1.0

    /**
     * Out-of-range angles wrap into 0..360; for example, -30.4 % 360 is -30.4, adding 360 gives
     * 329.6, which rounds to 330, while 360.0 itself is kept as 360.
     */
    private fun Double.normalizedAngle(): Int =
        if (this in 0.0..360.0) roundToInt() else { var value = this % 360; if (value < 0) value += 360; value.roundToInt() }
}
