/*
 * Holds the Compose-observable edit state of one document draft, seeded from stored fields: a road
 * paper of a given RoadType, or an order row when type is null. The editor writes text, date and
 * file fields directly. imports records per-slot replacements or removals, which override stored
 * attachments in hasFile and become attachment edits in save. The scan fields track a scan in
 * progress. A snapshot taken at construction lets hasUnsavedWork detect edits, and save picks one
 * repository call: warranty, plain order or road paper.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PaperDraft(
    val type: RoadType?,
    val road: RoadPaper? = null,
    val order: OrdersRow? = null,
) {
    /**
     * Reuses the order record's id when editing; otherwise each new draft gets a fresh random
     * UUID.
     */
    val id: String = order?.record?.id ?: UUID.randomUUID().toString()

    private val source = road?.fields ?: order?.details

    var number by mutableStateOf(road?.number ?: source.textAt("documentNumber").orEmpty())
    var series by mutableStateOf(source.textAt("series").orEmpty())
    var insurer by mutableStateOf(source.textAt("insurer").orEmpty())
    var note by mutableStateOf(source.textAt("note").orEmpty())
    var title by mutableStateOf(source.textAt("title").orEmpty())
    var warrantyKind by mutableStateOf(source.textAt("kind") ?: "film")
    /**
     * A missing or unparseable month count falls back to 12, and a stored 300 becomes 240.
     */
    var warrantyMonths by mutableStateOf(
        source.textAt("warrantyMonths")?.toIntOrNull()?.coerceIn(0, 240) ?: 12,
    )
    var covers by mutableStateOf(source.textAt("covers").orEmpty())

    /**
     * Key of the draft's date field: policies use their end date, registrations their issue date,
     * and orders use the row's own key or "date".
     */
    private val dateKey = when (type) {
        RoadType.POLICY -> "endDate"
        RoadType.REGISTRATION -> "issuedAt"
        null -> order?.dateKey ?: "date"
    }

    /**
     * With no stored date, a policy defaults to one year from today and anything else to today.
     */
    var date by mutableStateOf(
        source.dateAt(dateKey)
            ?: if (type == RoadType.POLICY) LocalDate.now().plusYears(1) else LocalDate.now(),
    )
    /**
     * A road paper with no stored date starts with dateKnown false, so save writes null unless the
     * user sets a date; orders always count as dated.
     */
    var dateKnown by mutableStateOf(type == null || source.dateAt(dateKey) != null)

    val imports = mutableStateMapOf<String, ImportedPaper>()
    val scanPages = mutableStateListOf<ByteArray>()
    var scanCapture by mutableStateOf<ScanCapture?>(null)
    var scanRequest by mutableStateOf<PaperScanRequest?>(null)
    var textScanTicket by mutableStateOf<String?>(null)
    var recognizedLines by mutableStateOf<Result<List<String>>?>(null)
    var scanning by mutableStateOf(false)
    var loadingSlot by mutableStateOf<String?>(null)
    var importError by mutableStateOf<Int?>(null)
    var saving by mutableStateOf(false)
    var saveFailed by mutableStateOf(false)

    /** The text scan for [ticket] finished: its lines are offered; a stale ticket is ignored. */
    fun applyScanResult(ticket: String, result: Result<List<String>>) {
        // A newer scan has replaced the ticket, so this older result is dropped.
        if (textScanTicket != ticket) return
        textScanTicket = null
        recognizedLines = result
    }

    /** Saving: the editor's controls wait (scan mode has its own controls, and save checks scanning itself). */
    val isBusy: Boolean get() = saving
    /**
     * Declared after every edited field so the snapshot sees their initial values; hasUnsavedWork
     * compares against it.
     */
    private val initialFields = editedFields()

    /** Несохранённая работа — изменённые поля, импортированные файлы, идущее сканирование или сохранение. */
    fun hasUnsavedWork(): Boolean =
        imports.isNotEmpty() || scanning || scanRequest != null ||
            scanCapture != null || textScanTicket != null || loadingSlot != null ||
            saving || editedFields() != initialFields

    private fun editedFields() = listOf(
        number,
        series,
        insurer,
        note,
        title,
        warrantyKind,
        warrantyMonths,
        covers,
        date,
        dateKnown,
    )

    /**
     * Leaving the review of a capture ends scan mode only if no pages were kept.
     */
    fun cancelScanReview() {
        scanCapture = null
        if (scanPages.isEmpty()) scanning = false
    }

    /** Уже сохранённый файл слота (бумага или заказ), без учёта импортов. */
    fun file(slot: String): PaperAttachment? = road?.attachment(slot)
        ?: order?.let {
            // An order has one attachment, reported only under its own slot name: photoFileName
            // for warranties, attachmentFileName otherwise.
            val own = if (it.warranty) "photoFileName" else "attachmentFileName"
            it.document.takeIf { slot == own }
        }

    /**
     * A pending import wins over the stored file: Removed hides it and Bytes supplies one.
     */
    fun hasFile(slot: String) = when (val imp = imports[slot]) {
        ImportedPaper.Removed -> false
        is ImportedPaper.Bytes -> true
        null -> file(slot) != null
    }

    val hasContent: Boolean
        get() = if (type == null) {
            order?.warranty == true || documentLine(title, 120).isNotBlank()
        } else {
            // Null entries keep each slot's position in type.slots, so hasRoadContent sees which
            // slots hold files.
            hasRoadContent(normalNumber(), type.slots.map { slot -> if (hasFile(slot)) slot else null })
        }

    private fun normalNumber() = when (type) {
        RoadType.POLICY -> policyDigits(number)
        else -> registrationCode(number)
    }

    suspend fun save(repository: PapersRepository, importedNote: String) {
        // Works on a copy of imports and stages every Bytes import before any save call; each slot
        // maps to Remove or a staged edit.
        val files = imports.toMap().mapValues { (_, file) ->
            when (file) {
                ImportedPaper.Removed -> AttachmentEdit.Remove
                is ImportedPaper.Bytes -> repository.stageAttachment(file.content)
            }
        }
        if (type == null) {
            order?.takeIf { it.warranty }?.let {
                repository.saveWarranty(
                    row = it,
                    kind = warrantyKind,
                    covers = covers,
                    date = date,
                    months = warrantyMonths,
                    number = number,
                    edit = files["photoFileName"],
                )
                // Warranty orders stop here and never reach saveOrder.
                return
            }
            repository.saveOrder(
                id = id,
                editing = order != null,
                title = title,
                date = date,
                note = note,
                edit = files["attachmentFileName"],
            )
            return
        }
        val next = buildJsonObject {
            put("number", normalNumber())
            // Keeps the stored date text when it still parses to the current date, so an untouched
            // date keeps its stored form; otherwise writes the ISO form, and an unknown date
            // becomes null.
            put(dateKey, if (dateKnown) (source.textAt(dateKey)?.takeIf { source.dateAt(dateKey) == date } ?: date.isoDate()) else null)
            if (type == RoadType.POLICY) {
                put("series", policySeries(series))
                put("insurer", documentLine(insurer, 60))
                // An empty note is saved as null, and so is a note equal to importedNote when the
                // original number's policy digits differ from the new number.
                put("note", documentLine(note, 180)
                    .takeIf { it.isNotEmpty() && (it != importedNote || policyDigits(road?.number.orEmpty()) == normalNumber()) }
                    ?.let(::JsonPrimitive) ?: JsonNull)
            }
        }
        repository.saveRoad(type, road, next, files)
    }
}
