/*
 * Normalizes, formats, masks and classifies owner-entered vehicle numbers and plates, and derives
 * garage screen states from loaded paper data. A number counts as a frame number when
 * VinDecoder.numberForStorage yields a dash. Otherwise it is treated as a VIN with separators
 * stripped. ownerNumberKind and ownerNumberKey build on that split, so switchedOwnerVin and
 * previousFullOwnerVin compare numbers by normalized key rather than raw text.
 */
package ru.rennono.inucar.feature.garage

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.feature.handbook.VinDecoder

private const val FULL_VIN_LENGTH = 17
/**
 * The character class leaves out I, O and Q, so a 17-character string containing any of them is
 * not a full VIN.
 */
private val fullVin = Regex("[A-HJ-NPR-Z0-9]{17}")
private val vinSeparators = Regex("[^\\p{L}\\p{N}]")

fun normalizeOwnerVin(raw: String): String = raw.uppercase()
    .replace(vinSeparators, "")

fun normalizeOwnerPlate(raw: String): String = raw.uppercase()
    .filterNot { it.isWhitespace() }
    .take(12)

fun groupedOwnerVin(raw: String): String {
    val normalized = normalizedFrame(raw) ?: raw.uppercase()
        .filter { it.isLetterOrDigit() }
    // Frame numbers and incomplete input come back ungrouped; 17 characters split 3/6/8, e.g.
    // "1HGCM82633A004352" becomes "1HG CM8263 3A004352".
    if (normalized.length != FULL_VIN_LENGTH) return normalized
    return listOf(
        normalized.take(3),
        normalized.substring(3, 9),
        normalized.takeLast(8)
    ).joinToString(" ")
}

fun formattedOwnerPlate(raw: String): String {
    val plate = raw.uppercase()
        .filterNot { it.isWhitespace() }
    // Only 8- or 9-character plates get a space after the sixth character, e.g. "A123BC77" becomes
    // "A123BC 77".
    return if (plate.length in 8..9) {
        "${plate.take(6)} ${plate.drop(6)}"
    } else {
        plate
    }
}

fun isFullVin(vin: String): Boolean = fullVin.matches(vin)

// A stored number containing a dash is treated as a frame number.
private fun normalizedFrame(raw: String): String? {
    val stored = VinDecoder.numberForStorage(raw)
    return stored.takeIf { '-' in stored }
}

fun ownerNumberKey(raw: String): String = normalizedFrame(raw)
    ?: normalizeOwnerVin(raw)

fun ownerNumberKind(raw: String): VinDecoder.Kind {
    return when {
        // The frame check runs first, so a number that stores with a dash is never reported as a
        // VIN.
        normalizedFrame(raw) != null -> VinDecoder.Kind.FRAME_NUMBER
        isFullVin(normalizeOwnerVin(raw)) -> VinDecoder.Kind.VIN
        else -> VinDecoder.Kind.UNRECOGNIZED
    }
}

/**
 * Partial or unrecognized input on either side never counts as a switch, even when the text
 * differs.
 */
fun switchedOwnerVin(before: String, after: String): Boolean {
    val beforeKind = ownerNumberKind(before)
    val afterKind = ownerNumberKind(after)
    return beforeKind != VinDecoder.Kind.UNRECOGNIZED &&
        afterKind != VinDecoder.Kind.UNRECOGNIZED &&
        ownerNumberKey(before) != ownerNumberKey(after)
}

fun previousFullOwnerVin(vin: String?, lastFullVin: String?): String {
    // vin is preferred over lastFullVin; if neither is recognized the result is an empty string.
    return sequenceOf(vin, lastFullVin)
        .filterNotNull()
        .firstOrNull { ownerNumberKind(it) != VinDecoder.Kind.UNRECOGNIZED }
        ?.let { ownerNumberKey(it) }
        .orEmpty()
}

fun canSaveVehicle(
    vin: String,
    plate: String,
    sts: String,
    hasPhoto: Boolean,
    identity: Pair<String, String>?
): Boolean = vin.isNotBlank() || plate.isNotBlank() || sts.isNotBlank() ||
    identity?.let { it.first.isNotBlank() && it.second.isNotBlank() } == true ||
    hasPhoto

fun editedRegistrationNumber(
    shown: Boolean,
    initial: String,
    entered: String
): String? {
    // Null means the field is hidden or the trimmed value equals the trimmed initial one.
    val normalized = entered.trim()
    return normalized.takeIf { shown && it != initial.trim() }
}

fun hasGaragePapers(
    header: JsonObject?,
    hasItems: Boolean,
    temporarilyLocked: Boolean,
    dossierVin: String
): Boolean {
    // These signals count as papers before the header is inspected, so a missing header still
    // yields true.
    if (temporarilyLocked || hasItems || dossierVin.isNotBlank()) return true
    if (listOf("registration", "policy").any { header?.get(it) is JsonObject }) return true
    return listOf("protections", "manualWorkOrders").any { key ->
        (header?.get(key) as? JsonArray)?.isNotEmpty() == true
    }
}

fun garagePapersPresent(
    snapshotPresent: Boolean?,
    previouslyPresent: Boolean,
    temporarilyUnavailable: Boolean,
    dossierVin: String
): Boolean = (snapshotPresent ?: previouslyPresent) ||
    temporarilyUnavailable ||
    dossierVin.isNotBlank()

fun garageEmptyEntry(
    hasPapers: Boolean,
    loading: Boolean,
    unreadable: Boolean
): GarageEmptyEntry = when {
    // Branch order matters: papers win over an unreadable state, and unreadable wins over loading.
    hasPapers -> GarageEmptyEntry.Portrait
    unreadable -> GarageEmptyEntry.Retry
    loading -> GarageEmptyEntry.Loading
    else -> GarageEmptyEntry.Add
}

fun garagePortraitVin(info: VehicleInfo?, dossierVin: String): String =
    if (info == null) dossierVin else info.vin.orEmpty()

fun garageVinNote(kind: VinDecoder.Kind, matches: Boolean?): Int? =
    when (kind) {
        VinDecoder.Kind.FRAME_NUMBER -> R.string.garage_vin_check_frame
        VinDecoder.Kind.VIN -> when (matches) {
            true -> null
            false -> R.string.garage_vin_check_mismatch
            null -> R.string.garage_vin_check_not_applicable
        }
        VinDecoder.Kind.UNRECOGNIZED -> null
    }

fun maskedOwnerVin(raw: String): String {
    val normalized = raw.uppercase().filter { it.isLetterOrDigit() }
    // Eight or fewer characters become all dots; longer numbers keep four at each end, e.g.
    // "1HGCM82633A004352" becomes "1HGC ···· ···· 4352".
    return if (normalized.length <= 8) {
        "·".repeat(normalized.length)
    } else {
        "${normalized.take(4)} ···· ···· ${normalized.takeLast(4)}"
    }
}

// Keeps the last three letters or digits visible when there are more than six.
fun maskedOwnerDocument(raw: String): String {
    var visible = if (raw.count { it.isLetterOrDigit() } > 6) 3 else 0
    // Walking the reversed string lets the counter reveal trailing characters while separators
    // stay in place, e.g. "AB 12-3456" becomes "·· ··-·456".
    return raw.reversed().map { char ->
        if (!char.isLetterOrDigit()) return@map char
        val masked = if (visible > 0) char else '·'
        visible -= 1
        masked
    }.joinToString("").reversed()
}
