package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

/**
 * Точка на схеме бланка.
 */
@Serializable
data class EuroPoint(val x: Double, val y: Double) {
    /** Зажимает обе координаты в диапазон [low]..[high]. */
    fun clamp(low: Double, high: Double): EuroPoint = EuroPoint(x.coerceIn(low, high), y.coerceIn(low, high))
}
