/*
 * Sorts raw input into frame numbers, VINs or unrecognized text. For a VIN, it reads the first
 * three characters from a WMI reference to get the manufacturer, country and plant, decodes the
 * model year from the tenth character and checks the ninth character as a check digit. The public
 * decode reads the shared store and the current year, then hands off to the internal overload,
 * which works only from its arguments. The parsed reference is held in one cache guarded by the
 * object's lock.
 */
package ru.rennono.inucar.feature.handbook

import android.content.Context
import java.time.Year
import kotlinx.coroutines.flow.StateFlow
import ru.rennono.inucar.R

/**
 * Recognizes VINs and frame numbers and decodes the manufacturer, country,
 * plant, model year and check digit of a VIN from the WMI reference.
 */
object VinDecoder {
    @ConsistentCopyVisibility
    data class Result internal constructor(
        val kind: Kind,
        /** Upper-cased input without spaces; for VINs, only its letter and number characters. */
        val normalized: String,
        val evidence: Evidence = Evidence.NONE,
        val manufacturer: String? = null,
        val country: String? = null,
        val plant: String? = null,
        val modelYear: Int? = null,
        val alternativeModelYear: Int? = null,
        /** Null when the check digit was not checked or could not be computed. */
        val checkDigitMatches: Boolean? = null,
        /** Outcome of the check digit verification, telling "not required"
         *  apart from "could not be computed". */
        val checkDigit: CheckDigit = CheckDigit.UNAVAILABLE,
    ) {
        val isRecognized: Boolean get() = kind != Kind.UNRECOGNIZED
        val isConfirmed: Boolean get() = false
    }

    enum class CheckDigit { MATCH, MISMATCH, NOT_APPLICABLE, UNAVAILABLE }

    enum class Kind { VIN, FRAME_NUMBER, UNRECOGNIZED }
    enum class Evidence { WMI, REGION, FRAME_FORMAT, NONE }

    fun referenceRevision(context: Context): StateFlow<Int> =
        HandbookReferenceStore.shared(context).revision

    fun numberForStorage(raw: String, previous: String? = null): String {
        // An unchanged value is returned as it is, so an already stored number is not normalized
        // again.
        if (raw == previous) return raw
        val compact = compactNumber(raw)
        // Frame numbers keep their dash; any other input becomes at most 17 number characters.
        if (frameFormat.matches(compact)) return compact
        return numberCharacters(compact).take(17).joinToString("")
    }

    fun decode(context: Context, raw: String): Result =
        decode(
            raw,
            reference(HandbookReferenceStore.shared(context)),
            Year.now().value,
            context.getString(R.string.handbook_vin_frame_country),
        )

    internal fun decode(
        raw: String,
        reference: WmiReference,
        currentYear: Int,
        frameCountry: String,
    ): Result {
        val compact = compactNumber(raw)
        // This test runs before character filtering, because that filtering removes the dash the
        // frame format needs.
        if (frameFormat.matches(compact)) {
            return Result(
                Kind.FRAME_NUMBER,
                compact,
                Evidence.FRAME_FORMAT,
                country = frameCountry,
            )
        }

        val vin = numberCharacters(compact).joinToString("")
        // Unrecognized results still carry the filtered text as normalized.
        if (!vinFormat.matches(vin)) return Result(Kind.UNRECOGNIZED, vin)

        val entry = reference.manufacturer(vin.take(3))
        // With no WMI entry, the country can still come from the reference's region lookup, which
        // gives REGION evidence.
        val country = entry?.country ?: reference.country(vin)
        val years = modelYears(vin, entry, currentYear)
        // With no entry, a check digit is expected only when the VIN starts with 1 to 5.
        val checkValue = entry?.expectsCheckDigit ?: "12345L".contains(vin.first())
        val checkDigitValid = if (checkValue) checkDigitMatches(vin) else null
        return Result(
            kind = Kind.VIN,
            normalized = vin,
            evidence = when {
                entry != null -> Evidence.WMI
                country != null -> Evidence.REGION
                else -> Evidence.NONE
            },
            manufacturer = entry?.manufacturer,
            country = country,
            plant = entry?.plant,
            modelYear = years?.first,
            alternativeModelYear = years?.second,
            checkDigitMatches = checkDigitValid,
            checkDigit = when (checkDigitValid) {
                true -> CheckDigit.MATCH
                false -> CheckDigit.MISMATCH
                // A null from checkDigitMatches while a check was expected means a character such
                // as I, O or Q had no value, so the result is UNAVAILABLE.
                null -> if (checkValue) CheckDigit.UNAVAILABLE else CheckDigit.NOT_APPLICABLE
            },
        )
    }

    /** The parsed reference is cached for as long as its raw text stays the same. */
    private fun reference(store: HandbookReferenceStore): WmiReference {
        // A missing reference text gives an empty reference that is not cached.
        val raw = store.current("wmi-v1") ?: return WmiReference(null)
        synchronized(this) {
            // A cache hit needs the raw text to be equal, so any new revision of the text is
            // parsed again.
            if (cachedReference?.first == raw) cachedReference?.second?.let { return it }
            return WmiReference(HandbookData.wmi(raw)).also { cachedReference = raw to it }
        }
    }

    private var cachedReference: Pair<String, WmiReference>? = null

    private fun compactNumber(raw: String): String = raw.uppercase().trim().replace(" ", "")

    private fun numberCharacters(compact: String): Sequence<String> = handbookGraphemes
        .findAll(compact)
        .map { it.value }
        .filter {
            // Each grapheme is judged only by its first code point.
            val codePoint = it.codePointAt(0)
            Character.isLetterOrDigit(codePoint) || Character.getType(codePoint) in setOf(
                Character.LETTER_NUMBER.toInt(),
                Character.OTHER_NUMBER.toInt(),
            )
        }

    private val frameFormat = Regex("[A-Z]{1,4}[A-Z0-9]{1,6}-[0-9]{6,7}")
    private val vinFormat = Regex("[A-Z0-9]{17}")
    /**
     * Thirty codes, one per year of a cycle, so index 0 ('A') reads as 2010 or 1980.
     */
    private const val YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789"

    /** Year codes repeat every 30 years; returns the likely year and, if still plausible, the earlier reading. */
    private fun modelYears(vin: String, entry: WmiEntry?, currentYear: Int): Pair<Int, Int?>? {
        val index = YEAR_CODES.indexOf(vin[9])
        val skipsYears = entry?.encodesModelYear == false
        if (skipsYears || index < 0) return null
        val later = 2010 + index
        val earlier = 1980 + index
        // A later reading more than a year ahead is impossible, e.g. 'Y' (index 20) gives 2030, so
        // in 2025 only 2000 is returned.
        if (later > currentYear + 1) return earlier to null
        // For VINs starting with 1 to 5, a digit in the seventh character picks the earlier cycle
        // and a letter picks the later one.
        if ("12345".contains(vin.first())) return (if (vin[6].isDigit()) earlier else later) to null
        val known = entry?.since ?: return later to earlier
        // The earlier reading is kept only if the manufacturer's since year is at or before it.
        return later to earlier.takeIf { known <= it }
    }

    private fun checkDigitMatches(vin: String): Boolean? {
        val values = listOf("AJ", "BKS", "CLT", "DMU", "ENV", "FW", "GPX", "HY", "RZ")
        // The ninth position has weight 0, so the check digit never counts toward its own total.
        val weights = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)
        var total = 0
        vin.forEachIndexed { index, char ->
            val value = char.digitToIntOrNull() ?: values.indexOfFirst { char in it }.let { if (it == -1) null else it + 1 }
            if (value == null) return null
            total += value * weights[index]
        }
        val remainder = total % 11
        // A remainder of 10 is written as 'X'. A total of 356 leaves 4, so it matches '4'.
        return vin[8] == if (remainder == 10) 'X' else remainder.digitToChar()
    }
}
