/*
 * Holds a serializable packed 24-bit RGB color for the steering wheel, with preset colors grouped
 * into an upholstery palette and a larger accent palette.
 */
package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

@Serializable
data class SteeringWheelColor(val rgb: Int) {
    /**
     * Any value with bits above the low 24, including every negative Int, throws
     * IllegalArgumentException.
     */
    init {
        // Конструктор бросает исключение в случае
        // некорректного параметра rgb
        require(rgb in 0..0xFFFFFF)
    }

    // Готовые цвета в виде шестнадцатеричных RGB
    companion object {
        val black = SteeringWheelColor(0x222125)
        val graphite = SteeringWheelColor(0x494A50)
        val cognac = SteeringWheelColor(0xA8643C)
        val cream = SteeringWheelColor(0xEAD5B5)
        val burgundy = SteeringWheelColor(0x752E42)
        val navy = SteeringWheelColor(0x2F4868)
        val lightGray = SteeringWheelColor(0xB7BABF)
        val red = SteeringWheelColor(0xD94B50)
        val gold = SteeringWheelColor(0xE4BB69)

        val upholstery = listOf(black, graphite, cognac, cream, burgundy, navy, lightGray)
        /**
         * Accents list all seven upholstery colors first, then red and gold, nine in total.
         */
        val accents = upholstery + listOf(red, gold)
    }
}
