package ru.rennono.inucar.feature.papers.documents

import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.sync.SyncRecord

/** Remote road paper fields together with their sync record. */
data class RoadPaper(
    val fields: JsonObject,
    val record: SyncRecord,
) {
    val number: String get() = textAt(fields, "number").orEmpty()
    /**
     * When the fields carry no "id" text, the sync record's id stands in.
     */
    val routeDocumentId: String get() = textAt(fields, "id") ?: record.id
    fun attachment(slot: String): PaperAttachment = attachment(record, textAt(fields, slot))
}
