/*
 * Saves a signed work order's final PDF as a private blob and writes a contracts record linking
 * the file name to its hash. It returns early when the stored attachment is already a PDF, checks
 * the PDF has pages, then updates the record only if it is unchanged since read.
 */
package ru.rennono.inucar.feature.papers.contracts

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.rennono.inucar.data.blobs.blobMime
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.feature.papers.documents.attachment
import ru.rennono.inucar.feature.papers.documents.objectAt
import ru.rennono.inucar.feature.papers.documents.textAt
import ru.rennono.inucar.feature.papers.documents.withPaperPdf

internal class ClientContractsRepository(
    private val context: Context,
    private val local: LocalRecords
) {
    suspend fun saveSignedContract(contract: SignedWorkOrder, finalPdf: ByteArray) {
        // Requires an account and a registered contracts book; otherwise require throws
        // IllegalArgumentException before anything is read.
        require(local.accountId != null && "contracts" in RecordKinds.books)
        require(blobShaFormat.matches(contract.documentSha256) && blobMime(finalPdf) == "application/pdf")
        val id = contract.requestId.toString()
        val key = "contracts-contracts"
        val existing = local.get(key, id)
        val current = existing.attachment((existing?.payload).objectAt("item").textAt("pdfFileName"))
        // Nothing to do if the stored attachment is already a readable PDF
        if (current?.sha?.let { sha -> local.blobs.read(sha)?.let { blobMime(it) == "application/pdf" } } == true) return
        // Opening the PDF on Dispatchers.IO must give at least one page before the blob is
        // written.
        withContext(Dispatchers.IO) { withPaperPdf(context, finalPdf) { require(it.pageCount > 0) } }
        // The file name is the hash plus .pdf, so files maps that name back to the same blob.
        val sha = local.blobs.putPrivate(finalPdf); val file = "$sha.pdf"
        val payload = signedOrderPayload(contract, file)
        // The lambda returns the payload paired with the blob hashes to keep; for a changed record
        // it hands back the stored payload and blobs.
        local.update(key, id) { raw ->
            // A record changed meanwhile by someone else is kept as it is
            if (raw == null || raw == existing) {
                buildJsonObject {
                    put("key", "contracts"); put("item", payload)
                    put("files", buildJsonObject { put(file, sha) })
                } to listOf(sha)
            } else checkNotNull(raw.payload) to raw.blobs
        }
    }
}
