/*
 * Extracts a contract total in rubles and a 17-character VIN from the text of contract pages.
 * clientContractFacts scans the pages in order, keeps the first usable match for each field and
 * stops once both are found; a field stays null when no page yields it.
 */
package ru.rennono.inucar.feature.account

import kotlin.text.Regex

internal data class ClientContractFacts(
    val vin: String? = null,
    val totalRubles: Int? = null
)

private val totalField =
    Regex("(?<![\\p{L}\\p{N}])Итого[\\s\\p{Z}]+([0-9][0-9\\t\\p{Zs}]*)")

private val vinField =
    Regex("(?<![A-Z0-9])VIN:[\\s\\p{Z}]*([A-Z0-9\\t\\p{Zs}]+)")

internal fun clientContractFacts(pages: Iterable<String>): ClientContractFacts {
    var total: Int? = null
    var vin: String? = null

    for (page in pages) {
        if (total == null) {
            // Digits split by spaces or tabs are joined, so Итого 1 250 000 gives 1250000; a sum
            // too large for Int becomes null, and later pages are tried.
            total = totalField.find(page)?.groupValues?.get(1)
                ?.filter(Char::isDigit)
                ?.toIntOrNull()
        }
        if (vin == null) {
            // Only a 17-character value is kept; any other length leaves vin null so the next page
            // is searched.
            vin = vinField.find(page)?.groupValues?.get(1)
                ?.filter(Char::isLetterOrDigit)
                ?.takeIf { it.length == 17 }
        }
        if (total != null && vin != null) break
    }

    return ClientContractFacts(vin, total)
}
