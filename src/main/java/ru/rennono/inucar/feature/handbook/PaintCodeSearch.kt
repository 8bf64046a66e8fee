/*
 * Builds an in-memory paint search. The constructor sorts the records once: the preferred make
 * first, then by manufacturer, paint code and name. It pairs each record with one normalized text
 * made from its fields. find normalizes the query the same way and returns the records whose text
 * contains it, in that stored order.
 */
package ru.rennono.inucar.feature.handbook

import java.text.Collator
import java.text.Normalizer

class PaintCodeSearch(
    records: List<PaintRecord>,
    preferredMake: String? = null,
    finishLabels: Map<PaintFinish, String> = emptyMap()
) {
    /**
     * PRIMARY strength makes case and accent differences compare equal.
     */
    private val collator = Collator.getInstance().apply {
        strength = Collator.PRIMARY
    }
    private val preferredManufacturer = preferredMake?.canonicalMake()

    /**
     * false sorts before true, so records whose canonical make equals the preferred one lead. The
     * search text joins manufacturer, code, name, the optional localized finish label, market,
     * scope and the enum name.
     */
    private val entries = records
        .sortedWith(
            compareBy<PaintRecord> { record ->
                record.manufacturer.canonicalMake() != this.preferredManufacturer
            }
                .thenComparator { first, second ->
                    collator.compare(first.manufacturer, second.manufacturer)
                }
                .thenComparator { first, second ->
                    comparePaintCode(first.code, second.code)
                }
                .thenComparator { first, second -> collator.compare(first.name, second.name) }
        )
        .map { record ->
            record to listOfNotNull(
                record.manufacturer,
                record.code,
                record.name,
                finishLabels[record.finish],
                record.market,
                record.scope,
                record.finish.name
            )
                .joinToString(" ")
                .normalized()
        }

    /**
     * A plain substring test, so an empty or blank query matches every record.
     */
    fun find(rawQuery: String): List<PaintRecord> {
        val query = rawQuery.normalized()
        return entries
            .filter { (_, text) -> text.contains(query) }
            .map { (record) -> record }
    }

    // Natural ordering: digit runs compare by numeric value, other runs by the collator.
    private fun comparePaintCode(first: String, second: String): Int {
        // "NH731P" splits into "NH", "731" and "P"; digit and non-digit runs alternate.
        val firstParts = codeParts.findAll(first).map(MatchResult::value).toList()
        val secondParts = codeParts.findAll(second).map(MatchResult::value).toList()
        firstParts.zip(secondParts).forEach { (left, right) ->
            val comparison = if (left.first() in '0'..'9' && right.first() in '0'..'9') {
                // Leading zeros are ignored, so a shorter digit string is smaller: "040" against
                // "202" compares "40" with "202", and length 2 < 3 gives a negative result.
                val leftDigits = left.trimStart('0')
                val rightDigits = right.trimStart('0')
                val lengthComparison = leftDigits.length.compareTo(rightDigits.length)
                if (lengthComparison == 0) leftDigits.compareTo(rightDigits)
                else lengthComparison
            } else {
                collator.compare(left, right)
            }
            if (comparison != 0) return comparison
        }
        // When the shared parts are equal, the code with fewer parts sorts first. Full ties such
        // as "007" against "7" fall back to the collator on the whole strings.
        val countComparison = firstParts.size.compareTo(secondParts.size)
        return if (countComparison == 0) collator.compare(first, second) else countComparison
    }

    private companion object {
        val diacritics = Regex("\\p{M}+")
        val whitespace = Regex("\\s+")
        val codeParts = Regex("[0-9]+|[^0-9]+")
        /**
         * Keys are normalized, lowercase and space-separated, matching the output of
         * canonicalMake.
         */
        val makeAliases = mapOf(
            "mercedes" to "mercedes benz",
            "range rover" to "land rover",
            "vw" to "volkswagen",
            "ваз" to "lada",
            "vaz" to "lada",
            "kg mobility" to "kgm"
        )

        /**
         * NFD splits accented letters into a base letter plus combining marks, which are then
         * removed, so "Citroën" becomes "citroen".
         */
        fun String.normalized(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(diacritics, "")
            .lowercase()
            .trim()

        fun String.canonicalMake(): String {
            // Hyphens become spaces and runs of whitespace collapse, so "Mercedes-Benz" and
            // "Mercedes" both map to "mercedes benz".
            val key = normalized().replace('-', ' ').replace(whitespace, " ")
            return makeAliases[key] ?: key
        }
    }
}
