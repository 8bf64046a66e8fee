package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

@Serializable
data class SteeringWheelColor(val rgb: Int) {
    /**
     * rgb packs red, green and blue bytes with no alpha, e.g. 0xA8643C is red 0xA8, green 0x64,
     * blue 0x3C; negatives or larger values throw.
     */
    init {
        // Конструктор бросает исключение в случае
        // некорректного параметра rgb
        require(rgb in 0..0xFFFFFF)
    }

    // Готовые цвета в виде шестнадцатеричных RGB
    companion object {
        val Black = SteeringWheelColor(0x222125)
        val Graphite = SteeringWheelColor(0x494A50)
        val Cognac = SteeringWheelColor(0xA8643C)
        val Cream = SteeringWheelColor(0xEAD5B5)
        val Burgundy = SteeringWheelColor(0x752E42)
        val Navy = SteeringWheelColor(0x2F4868)
        val LightGray = SteeringWheelColor(0xB7BABF)
        val Red = SteeringWheelColor(0xD94B50)
        val Gold = SteeringWheelColor(0xE4BB69)

        val upholstery = listOf(Black, Graphite, Cognac, Cream, Burgundy, Navy, LightGray)
        /**
         * Holds all seven upholstery colors first, then Red and Gold.
         */
        val accents = upholstery + listOf(Red, Gold)
    }
}
