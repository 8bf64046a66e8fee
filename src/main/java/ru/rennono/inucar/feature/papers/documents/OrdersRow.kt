/*
 * Wraps a sync record and its JSON details. record.kind picks the category, the date field and the
 * JSON field that names the attachment file.
 */
package ru.rennono.inucar.feature.papers.documents

import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.sync.SyncRecord

data class OrdersRow(
    val record: SyncRecord,
    val details: JsonObject,
    val attachmentId: String? = null
) {
    /**
     * Adding the attachment id gives a distinct key to each attachment of the same record.
     */
    val key get() = attachmentId?.let { "${record.key}/$it" } ?: record.key
    val service get() = record.kind == "service-records"
    val signed get() = record.kind == "contracts-contracts"
    val warranty get() = record.kind == "documents-protections"
    val manual get() = !signed && !warranty && !service
    val dateKey get() = if (signed) "signedAt" else if (warranty || service) "performedAt" else "date"

    /**
     * Service and manual rows both read "attachmentFileName".
     */
    val document: PaperAttachment? get() = record.attachment(details.textAt(if (signed) "pdfFileName" else if (warranty) "photoFileName" else "attachmentFileName"))

}
