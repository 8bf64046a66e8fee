/*
 * Stores an accident notice as a binary record: a format version, the vehicle id, the time in
 * epoch seconds, a length and the PDF bytes. The PDF may be sealed with the private paper cipher,
 * bound to an identity string built from the owner and the notice fields. Reading checks the
 * header first and leaves the stream at the PDF bytes, so the same stream must then go to
 * readAccidentOriginal. Account-scoped directories are deleted under LocalAccidentArchive.access.
 */
package ru.rennono.inucar.feature.papers.documents

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.data.blobs.PRIVATE_PAPER_OVERHEAD
import ru.rennono.inucar.data.blobs.PrivatePaperCipher
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.feature.europrotocol.EuroArchiveItem

/**
 * The account id is lowercased before hashing, so ids that differ only in case share one scope. A
 * null account maps to "none".
 */
fun accidentArchiveScope(accountId: String?): String =
    accountId?.lowercase(Locale.ROOT)?.encodeToByteArray()?.sha256() ?: "none"

@Throws(IOException::class)
fun writeAccidentNotice(output: OutputStream, notice: AccidentNotice, pdf: ByteArray, cipher: PrivatePaperCipher? = null, owner: String = "") {
    // The same identity must be rebuilt on read. A different owner or notice field gives
    // cipher.open a different identity.
    val protectedPdf = cipher?.seal(pdf, accidentOriginalIdentity(owner, notice)) ?: pdf
    DataOutputStream(output).apply {
        // Format version: 1 = plain PDF, 2 = PDF sealed with the private paper cipher
        writeInt(if (cipher == null) 1 else 2)
        writeUTF(notice.vehicleId.toString())
        writeLong(notice.occurredAt.epochSecond)
        // The length is the sealed size, so version 2 records may be longer than the plain limit.
        writeInt(protectedPdf.size)
        write(protectedPdf)
    }
}

/**
 * The notice id is not in the record and comes from the caller. Afterwards the stream is
 * positioned at the first PDF byte.
 */
internal fun readAccidentNotice(input: DataInputStream, id: UUID): AccidentNoticeHeader {
    val version = input.readInt()
    require(version == 1 || version == 2)
    val vehicleId = UUID.fromString(input.readUTF())
    val occurredAt = Instant.ofEpochSecond(input.readLong())
    val length = input.readInt()
    val overhead = if (version == 2) PRIVATE_PAPER_OVERHEAD else 0
    // Version 1 allows 1 to 40 MiB, and version 2 allows up to 40 MiB plus PRIVATE_PAPER_OVERHEAD.
    // A length of zero or a negative length fails require.
    require(length in 1..40 * 1024 * 1024 + overhead)
    return AccidentNoticeHeader(AccidentNotice(id, vehicleId, occurredAt), length, version == 2)
}

fun readAccidentOriginal(input: DataInputStream, header: AccidentNoticeHeader, cipher: PrivatePaperCipher?, owner: String): ByteArray {
    // Plain PDFs go through readAccidentPdf, which checks the 40 MiB limit again.
    if (!header.encrypted) return readAccidentPdf(input, header.pdfLength)
    if (cipher == null) throw IOException("Protected accident original key unavailable")
    // readFully throws if the stream ends before pdfLength bytes are read.
    val protectedPdf = ByteArray(header.pdfLength).also(input::readFully)
    return cipher.open(protectedPdf, accidentOriginalIdentity(owner, header.notice))
}

private fun accidentOriginalIdentity(owner: String, notice: AccidentNotice): String =
    "$owner/${notice.id}/${notice.vehicleId}/${notice.occurredAt.epochSecond}"

/**
 * Returns null for a notice that belongs to another vehicle. Its PDF bytes are left unread.
 */
internal fun accidentNoticeForVehicle(input: DataInputStream, id: UUID, vehicleId: UUID): AccidentNotice? =
    readAccidentNotice(input, id).notice.takeIf { it.vehicleId == vehicleId }

internal fun accidentNoticeIds(files: List<String>): Set<UUID> =
    files.mapNotNull { file ->
        val stem = file.removeSuffix(".bak").takeIf { it.endsWith(".notice") }?.removeSuffix(".notice") ?: return@mapNotNull null
        // The round-trip check keeps only the canonical lowercase UUID form. An uppercase stem
        // parses but does not match and is dropped.
        runCatching { UUID.fromString(stem) }.getOrNull()?.takeIf { it.toString() == stem }
    }.toSet()

// Plain PDFs are limited to 40 MiB
@Throws(IOException::class)
internal fun readAccidentPdf(input: DataInputStream, size: Int): ByteArray =
    ByteArray(size.also { require(it in 1..40 * 1024 * 1024) }).also(input::readFully)

/**
 * A legacy notice is dropped when its id is in currentIds, so the current copy wins. The result is
 * sorted newest first.
 */
internal fun mergeAccidentNotices(
    current: List<AccidentNotice>,
    currentIds: Set<UUID>,
    legacy: List<AccidentNotice>
): List<AccidentNotice> =
    (current + legacy.filterNot { it.id in currentIds }).sortedByDescending(AccidentNotice::occurredAt)

/**
 * Millisecond dates are cut to whole seconds to match the epoch-second precision that
 * writeAccidentNotice stores. Malformed ids throw.
 */
internal fun EuroArchiveItem.notice(): AccidentNotice =
    AccidentNotice(
        id = UUID.fromString(incidentId),
        vehicleId = UUID.fromString(vehicleId),
        occurredAt = Instant.ofEpochMilli(date).truncatedTo(ChronoUnit.SECONDS)
    )

/**
 * Holding the archive lock keeps this deletion from overlapping other work done under the same
 * lock. check throws if any directory is not fully deleted.
 */
suspend fun erasePapersAccount(context: Context, accountId: String) = withContext(Dispatchers.IO) {
    require(accountId.isNotBlank())
    LocalAccidentArchive.access.withLock {
        val root = File(context.noBackupFilesDir, "papers_private")
        val scope = accidentArchiveScope(accountId)
        listOf("accidents", "stories", "reminders").forEach { kind ->
            val directory = root.resolve(kind).resolve(scope)
            if (directory.exists()) check(directory.deleteRecursively())
        }
    }
}
