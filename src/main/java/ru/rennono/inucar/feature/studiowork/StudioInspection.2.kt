/*
 * Cuts inspection notes to a fixed length, derives inspection IDs from order IDs, and hashes an
 * inspection into a SHA-256 fingerprint. The fingerprint covers the intake fields, the marks and
 * the perfect flag. A book's signatures are narrowed to those on this order's inspection, and
 * their state is checked against a freshly computed fingerprint.
 */
package ru.rennono.inucar.feature.studiowork

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Максимальная длина заметки осмотра в grapheme-кластерах.
private const val InspectionNoteLimit = 200

// \X — один grapheme-кластер.
private val inspectionGrapheme = Regex("\\X")

// Обрезает заметку до InspectionNoteLimit grapheme-кластеров.
fun studioInspectionNote(note: String): String {
    // The 201st cluster's start offset becomes the cut point. With 250 clusters the first 200 are
    // kept, and with 200 or fewer the note is returned as is.
    val cut = inspectionGrapheme.findAll(note).elementAtOrNull(InspectionNoteLimit)?.range?.first
        ?: return note
    return note.substring(0, cut)
}

/**
 * Uppercasing with Locale.ROOT makes "ab-1" and "AB-1" yield the same ID.
 */
fun studioInspectionID(orderId: String): String = studioStableId("inspection:${orderId.uppercase(Locale.ROOT)}")

// Координата округляется до 4 знаков (half-up) без хвостовых нулей и кладётся как JSON-число.
private fun inspectionFingerprintCoordinate(value: Double): JsonElement =
    studioJson.parseToJsonElement(BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString())

fun inspectionFingerprint(inspection: StudioInspection): String {
    val inspectionIntake = inspection.intake
    // Keys are written in alphabetical order at every level, so the same data always gives the
    // same text and hash. Marks keep their list order, so reordering them changes the fingerprint.
    val document = buildJsonObject {
        // Необязательные поля intake попадают в JSON только если заданы.
        put("intake", buildJsonObject {
            put("belongings", inspectionIntake.belongings)
            inspectionIntake.fuel?.let { put("fuel", it.name) }
            inspectionIntake.keys?.let { put("keys", it) }
            inspectionIntake.mats?.let { put("mats", it) }
            inspectionIntake.mileageKm?.let { put("mileageKm", it) }
            inspectionIntake.registration?.let { put("registration", it.name) }
            inspectionIntake.spareWheel?.let { put("spareWheel", it) }
            put("specialNotes", inspectionIntake.specialNotes)
        })
        put("marks", JsonArray(inspection.marks.map { mark ->
            buildJsonObject {
                put("note", mark.note)
                put("type", mark.type.name)
                // For example, 0.12345 becomes 0.1235 and 1.5000 becomes 1.5.
                put("x", inspectionFingerprintCoordinate(mark.x))
                put("y", inspectionFingerprintCoordinate(mark.y))
            }
        }))
        put("perfect", inspection.isPerfect)
    }
    // Слеши экранируются перед хешированием.
    val canonical = document.toString().replace("/", "\\/")
    return sha256Hex(canonical)
}

/**
 * Order IDs match case-insensitively, and only inspection-kind documents count.
 */
fun StudioBook.inspectionSignatures(inspection: StudioInspection): List<StudioSignature> =
    signatures.filter { it.orderID.equals(inspection.orderID, ignoreCase = true) && it.document == StudioDocumentKind.inspection }

// Состояние подписи осмотра сверяется с текущим fingerprint осмотра.
fun inspectionSignatureState(book: StudioBook, inspection: StudioInspection): StudioSignatureState =
    studioSignatureState(book.inspectionSignatures(inspection)) { inspectionFingerprint(inspection) }
