/*
 * Keeps signed client contracts as local records of one kind. Each record holds a JSON "item"
 * payload, and the signed PDF is a blob whose hash sits in the record's attachments under the
 * payload's file name. save writes under the shared sync mutex and returns the stored PDF if the
 * request already has one. observe decodes all records into one sorted Ready book, or falls back
 * to Unavailable. observePdf and read fetch the PDF bytes through the attached hash.
 */
package ru.rennono.inucar.data.local

import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import ru.rennono.inucar.data.ClientDocument
import ru.rennono.inucar.data.ClientOrder
import ru.rennono.inucar.data.ClientSignatureReceipt
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.sync.RecordKinds
import ru.rennono.inucar.feature.account.ClientContractFacts

/**
 * Локальная книга подписанных договоров. Подписанный PDF хранится как private blob. При неверных
 * записях observe отдаёт явный [ClientContractBook.Unavailable].
 */
class ClientContractStore(
    private val local: LocalRecords
) {
    /**
     * The store needs an account: constructing it with a null local.accountId throws
     * IllegalArgumentException.
     */
    init { require(local.accountId != null) }

    private val kind = RecordKinds.item("contracts", "contracts")

    fun observe(preferredVin: String?): Flow<ClientContractBook> = local.observe(kind)
        .map { records ->
            val preferred = preferredVin?.vinKey().orEmpty()
            // Ordering puts contracts whose VIN matches the preferred one first, then the newest
            // signedAt, then id ascending.
            ClientContractBook.Ready(records.map { record ->
                val payload = record.payload?.get("item")
                    ?: throw IllegalArgumentException("Required value was null.")
                val contract = apiJson.decodeFromJsonElement(SignedClientContract.serializer(), payload)
                require(contract.id.equals(record.id, ignoreCase = true))
                // The parsed value is discarded; the call only validates the timestamp before it
                // is used in sorting.
                Instant.parse(contract.signedAt)
                // pdfSha is kept only when the attachment named by pdfFileName exists and matches
                // blobShaFormat; otherwise it is null.
                contract.copy(
                    id = record.id,
                    pdfSha = record.attachments[contract.pdfFileName]?.takeIf(blobShaFormat::matches)
                )
            }.sortedWith(
                compareByDescending<SignedClientContract> { preferred.isNotEmpty() && it.vin?.vinKey() == preferred }
                    .thenByDescending { Instant.parse(it.signedAt) }
                    .thenBy { it.id }
            )) as ClientContractBook
        }
        .catch { error ->
            if (error is IOException ||
                error is IllegalArgumentException ||
                error is DateTimeParseException
            ) emit(ClientContractBook.Unavailable) else throw error
        }

    /**
     * A contract without pdfSha emits a single null; IOException from the blob store also becomes
     * null, and other errors propagate.
     */
    fun observePdf(contract: SignedClientContract): Flow<ByteArray?> = contract.pdfSha?.let { sha ->
        local.blobs.observe(sha).catch { error ->
            if (error is IOException) emit(null) else throw error
        }
    } ?: flowOf(null)

    suspend fun remove(requestId: String) {
        local.delete(kind, requestId)
    }

    /**
     * Returns null at the first missing step: record, item object, string pdfFileName, attachment
     * hash. Unlike observe, it does not check the hash format.
     */
    suspend fun read(requestId: String): ByteArray? {
        val record = local.get(kind, requestId) ?: return null
        val fileName = (record.payload?.get("item") as? JsonObject)
            ?.get("pdfFileName")
            ?.let { it as? JsonPrimitive }
            ?.contentOrNull
            ?: return null
        val sha = record.attachments[fileName] ?: return null
        return local.blobs.read(sha)
    }

    internal suspend fun save(
        requestId: String,
        snapshot: ClientOrder.Snapshot,
        document: ClientDocument,
        receipt: ClientSignatureReceipt,
        signed: ByteArray,
        facts: ClientContractFacts
    ): ByteArray {
        val saved = local.syncMutex.withLock {
            // Checking and writing under syncMutex makes a repeated save for the same requestId
            // return the bytes already stored, not the new signed ones.
            read(requestId)?.let { return@withLock it }
            // Fractional seconds are dropped, so "…:05.123Z" is stored as "…:05Z".
            val signedAt = Instant.parse(receipt.signedAt)
                .truncatedTo(ChronoUnit.SECONDS)
                .toString()
            val fileName = filename(requestId)
            val sha = local.blobs.putPrivate(signed)
            val payload = buildJsonObject {
                put("studioName", snapshot.studio.name)
                put("number", snapshot.order.number)
                // The total comes from facts first, then the snapshot money, then 0.
                put("totalRubles", facts.totalRubles ?: snapshot.money?.totalRubles ?: 0)
                if (facts.vin != null) put("vin", facts.vin)
                put("carTitle", snapshot.car?.title.orEmpty())
                snapshot.car?.plate?.takeIf(String::isNotBlank)?.let { put("plate", it) }
                put("signedAt", signedAt)
                put("signerName", receipt.signerName)
                put("pdfFileName", fileName)
                put("documentSha256", document.sha)
            }
            local.saveItem(
                "contracts",
                "contracts",
                requestId,
                payload,
                mapOf(fileName to sha)
            )
            signed
        }
        return saved
    }

    private fun String.vinKey(): String = uppercase().filter(Char::isLetterOrDigit)
    /**
     * For example, requestId "AB12" gives "contract-ab12.pdf".
     */
    private fun filename(requestId: String): String = "contract-${requestId.lowercase()}.pdf"
}
