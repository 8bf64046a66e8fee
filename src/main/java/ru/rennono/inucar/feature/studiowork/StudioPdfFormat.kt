/*
 * Formats whole amounts with Russian digit grouping. It replaces the hyphen with a true minus sign
 * and the narrow no-break space with a regular no-break space; rubles adds the ruble sign after a
 * no-break space.
 */
package ru.rennono.inucar.feature.studiowork

import java.text.NumberFormat
import java.util.Locale

internal object StudioPdfFormat {
    val locale: Locale = Locale.forLanguageTag("ru-RU")

    fun rubles(value: Long): String = "${amount(value)}\u00A0\u20BD"

    fun amount(value: Long): String =
        NumberFormat.getIntegerInstance(locale)
            .format(value)
            .replace('-', '\u2212')
            .replace('\u202F', '\u00A0')
}
