/*
 * Spells out a non-negative amount in words from caller-supplied word lists. It splits the number
 * into groups of three digits from the lowest. The thousands group uses feminine forms for one and
 * two, and each nonzero group above the lowest is followed by its scale noun. The words and the
 * currency noun, chosen from the last two digits, are put into phrase, and the first letter is
 * capitalized.
 */
package ru.rennono.inucar.feature.studiowork

internal class StudioPdfAmountWords(
    private val units: List<String>,
    private val feminineUnits: List<String>,
    private val teens: List<String>,
    private val tens: List<String>,
    private val hundreds: List<String>,
    private val nounForms: List<List<String>>,
    private val phrase: String
) {
    /**
     * Negative values become zero, and zero gives units[0]. For 2021 the groups are 21 at scale 0
     * and 2 at scale 1, read back from the highest group.
     */
    fun format(value: Long): String {
        val whole = value.coerceAtLeast(0)
        val parts = buildList {
            var rest = whole
            var scale = 0
            while (rest > 0) {
                val group = (rest % 1_000).toInt()
                if (group > 0) {
                    add(buildList {
                        triplet(group, scale == 1).forEach(::add)
                        if (scale != 0) add(nounForm(scale, group))
                    }.joinToString(" "))
                }
                rest /= 1_000
                scale += 1
            }
        }
        val sum = if (parts.isEmpty()) units[0] else parts.asReversed().joinToString(" ")
        return String.format(StudioPdfFormat.locale, phrase, sum, nounForm(0, (whole % 100).toInt()))
            .replaceFirstChar { it.titlecase(StudioPdfFormat.locale) }
    }

    /**
     * hundreds[0] stands for one hundred, teens covers 10 to 19, and tens[0] stands for twenty.
     */
    private fun triplet(value: Int, feminine: Boolean): List<String> = buildList {
        if (value >= 100) add(hundreds[value / 100 - 1])
        val tail = value % 100
        if (tail in 10..19) {
            add(teens[tail - 10])
        } else {
            if (tail >= 20) add(tens[tail / 10 - 2])
            (tail % 10)
                .takeIf { it > 0 }
                ?.let { digit ->
                    add(if (feminine && digit <= 2) feminineUnits[digit - 1] else units[digit])
                }
        }
    }

    // Plural form index: 0 for one, 1 for two to four, 2 for the rest.
    private fun nounForm(scale: Int, number: Int): String {
        // The 11 to 19 check comes first, so 11 and 112 take form 2 while 21 takes form 0.
        val index = when {
            number % 100 in 11..19 -> 2
            number % 10 == 1 -> 0
            number % 10 in 2..4 -> 1
            else -> 2
        }
        return nounForms[scale][index]
    }
}
