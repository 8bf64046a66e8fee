package ru.rennono.inucar.feature.tryon.interior

import kotlinx.serialization.Serializable

/**
 * Цвет зоны интерьера: 24-битный RGB без альфа-канала и связанный с ним тон.
 */
@Serializable
data class InteriorColor private constructor(val rgb: Int, val tone: InteriorTone) {
    init {
        // Only 24 bits are allowed, so custom(-1) or custom(0x1000000) throws
        // IllegalArgumentException.
        require(rgb in 0x000000..0xFFFFFF)
    }

    companion object {
        /** Произвольный цвет с тоном [InteriorTone.Custom]. */
        fun custom(rgb: Int) = InteriorColor(rgb, InteriorTone.Custom)

        /**
         * Equality compares the tone too, so custom(0x1C1B1A) is not equal to Black.
         */
        val black = InteriorColor(0x1C1B1A, InteriorTone.Black)
        val graphite = InteriorColor(0x4C4D50, InteriorTone.Graphite)
        val cognac = InteriorColor(0xA36038, InteriorTone.Cognac)
        val cream = InteriorColor(0xE2CCAF, InteriorTone.Cream)
        val burgundy = InteriorColor(0x682D3E, InteriorTone.Burgundy)
        val navy = InteriorColor(0x263954, InteriorTone.Navy)
        val lightGray = InteriorColor(0xB8B8BA, InteriorTone.LightGray)

        /** Все стандартные цвета по порядку. */
        val palette =
            listOf(black, graphite, cognac, cream, burgundy, navy, lightGray)
    }
}
