/*
 * Reads a road paper's JSON fields through textAt, resolving slot file names to attachments via
 * its sync record.
 */
package ru.rennono.inucar.feature.papers.documents

import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.sync.SyncRecord

/** Remote road paper fields together with their sync record. */
data class RoadPaper(
    val fields: JsonObject,
    val record: SyncRecord,
) {
    val number: String get() = fields.textAt("number").orEmpty()
    /**
     * A missing id falls back to the record's id.
     */
    val routeDocumentId: String get() = fields.textAt("id") ?: record.id
    fun attachment(slot: String): PaperAttachment? = record.attachment(fields.textAt(slot))
}
