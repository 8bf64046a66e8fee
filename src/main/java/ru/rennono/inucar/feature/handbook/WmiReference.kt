package ru.rennono.inucar.feature.handbook

/**
 * Локальный справочник WMI: завод-изготовитель и страна по первым символам VIN.
 */
class WmiReference(book: WmiBook?) {

    /**
     * Duplicate WMI codes keep the last entry.
     */
    private val makers: Map<String, WmiEntry> =
        (book?.manufacturers ?: emptyList()).associateBy { it.wmi }

    private val regions: Map<String, List<WmiRegion>> =
        (book?.regions ?: emptyList()).groupBy { it.first }

    /** Запись завода по WMI (или null, если не в справочнике). */
    fun manufacturer(wmi: String): WmiEntry? = makers[wmi]

    /** Страна по VIN — по символу 1 + диапазону символа 2; строится на [ORDER]. */
    fun country(vin: String): String? {
        // VINs shorter than two characters yield null.
        val c1 = vin.getOrNull(1) ?: return null
        val codes = regions[vin.take(1)] ?: return null
        // The first matching range wins, so region order in the book decides overlaps.
        return codes.firstOrNull { matches(c1, it.second) }?.country
    }

    /** Диапазон: "*" — любой; "A-H" — от A до H по [ORDER]; иначе множество. */
    private fun matches(c: Char, range: String): Boolean = when {
        range == "*" -> true
        // Example: "A-H" with 'C' gives index 2 in 0..7, so it matches. "W-2" also covers 1 and 2.
        range.length == 3 && range[1] == '-' -> {
            val lo = ORDER.indexOf(range[0])
            val hi = ORDER.indexOf(range[2])
            val i = ORDER.indexOf(c)
            i in lo..hi
        }
        else -> c in range
    }

    /** Порядок символов для диапазонов: сначала буквы, затем цифры 1–9 и 0. */
    private companion object { const val ORDER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890" }
}
