/*
 * Keeps each account's accident notice PDFs in no-backup private storage, one AtomicFile per
 * notice id, and merges them with notices from a legacy EuroArchiveStore. observe re-reads the
 * directory whenever the shared changes counter moves, and saveNotice and pdf increment that
 * counter after they write. Disk work runs on Dispatchers.IO under the companion Mutex, which
 * every instance shares. Before an original is returned or a write is committed, the keyguard and
 * the caller's isCurrent callback are checked again. pdf migrates legacy notices into this format
 * on first read and rewrites plaintext files once a cipher exists.
 */
package ru.rennono.inucar.feature.papers.documents

import android.app.KeyguardManager
import android.content.Context
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.data.blobs.blobMime
import ru.rennono.inucar.data.blobs.platformPrivatePaperCipher
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.europrotocol.EuroArchiveStore

class LocalAccidentArchive(context: Context, private val local: LocalRecords) {
    private val context = context.applicationContext
    private val legacy = EuroArchiveStore(context.noBackupFilesDir, local.accountId)
    private val owner = accidentArchiveScope(local.accountId)
    /**
     * Scoping the directory by owner keeps each account's notices in a separate folder.
     */
    private val directory = File(context.noBackupFilesDir, "papers_private/accidents/$owner")
    /**
     * May be null, in which case notices are written and read as plaintext.
     */
    private val privateCipher = platformPrivatePaperCipher()

    internal fun observe(vehicleId: UUID?): Flow<AccidentArchiveLoad> = when {
        // A null vehicle yields an empty list without touching disk.
        vehicleId == null -> flowOf(AccidentArchiveLoad.Read(emptyList()))
        else -> changes.map<Long, AccidentArchiveLoad> {
            withContext(Dispatchers.IO) {
                access.withLock {
                    val entries = if (directory.exists()) {
                        // list() returns null on an I/O error, and checkNotNull turns that into
                        // the Unreadable result.
                        checkNotNull(directory.list()).asList()
                    } else {
                        emptyList()
                    }
                    val ids = accidentNoticeIds(entries)
                    // Files for which accidentNoticeForVehicle returns null are dropped.
                    val migrated = ids
                        .mapNotNull { id ->
                            DataInputStream(AtomicFile(noticeFile(id)).openRead().buffered()).use { input ->
                                accidentNoticeForVehicle(input, id, vehicleId)
                            }
                        }
                    // The merge receives the ids of every migrated file, not only this vehicle's,
                    // alongside the legacy notices.
                    val legacyNotices = legacy.list(vehicleId.toString()).map { it.notice() }
                    AccidentArchiveLoad.Read(
                        mergeAccidentNotices(migrated, ids, legacyNotices),
                    )
                }
            }
        }.catch { emit(AccidentArchiveLoad.Unreadable) }
    }

    suspend fun saveNotice(
        bytes: ByteArray,
        incidentId: UUID,
        vehicleId: UUID,
        occurredAt: Instant,
        isCurrent: () -> Boolean = { true },
    ) {
        require(local.get("vehicle", vehicleId.toString()) != null)
        // The size must be from 1 byte to 40 MiB, which is 41,943,040 bytes, and the content must
        // be sniffed as a PDF.
        require(bytes.size in 1..40 * 1024 * 1024 && blobMime(bytes) == "application/pdf")
        // For example, 12:00:05.987 becomes 12:00:05, and this truncated value is both written and
        // compared later.
        val saved = AccidentNotice(
            id = incidentId,
            vehicleId = vehicleId,
            occurredAt = occurredAt.truncatedTo(ChronoUnit.SECONDS),
        )
        withContext(Dispatchers.IO) {
            requireDeviceUnlocked()
            // The lock check and the render check run before the mutex is taken, so parsing a
            // large PDF does not block other archive calls.
            withPaperPdf(context, bytes) { renderer -> require(renderer.pageCount > 0) }
            access.withLock {
                // This is rechecked after taking the lock, since the wait may have outlasted the
                // caller.
                check(isCurrent())
                if (!directory.isDirectory) check(directory.mkdirs())
                val file = AtomicFile(noticeFile(saved.id))
                // When an identical file is already stored, nothing is written or emitted. A
                // truncated or malformed file, or a plaintext file once a cipher exists, counts as
                // a mismatch and is overwritten.
                val saveExisting = file.baseFile.isFile && file.existingMatches(saved, bytes)
                if (!saveExisting) {
                    file.store(saved, bytes, isCurrent)
                    // The committed file is read back to confirm that it holds exactly these
                    // bytes.
                    check(file.matches(saved, bytes))
                    changes.update { it + 1 }
                }
            }
        }
    }

    internal suspend fun pdf(
        notice: AccidentNotice,
        isCurrent: () -> Boolean = { true },
    ): ByteArray? = withContext(Dispatchers.IO) {
        // A notice whose vehicle no longer exists yields null before the lock is taken.
        if (local.get("vehicle", notice.vehicleId.toString()) == null) return@withContext null
        access.withLock {
            check(isCurrent())
            requireDeviceUnlocked()
            val target = noticeFile(notice.id)
            // AtomicFile can restore from its .bak backup, so either file counts as a stored
            // notice.
            if (!target.isFile && !File(target.parentFile, "${target.name}.bak").isFile) {
                // Neither the notice nor its backup exists: fall back to the legacy archive.
                val legacyItem = legacy.find(notice.id.toString(), notice.vehicleId.toString())
                    ?.takeIf { it.notice() == notice } ?: return@withContext null
                if (!directory.isDirectory) check(directory.mkdirs())
                val file = AtomicFile(target)
                // The callback writes the new file and verifies it. The counter is incremented
                // after migrate returns, whatever it returns.
                return@withContext legacy.migrate(legacyItem) { bytes ->
                    file.store(notice, bytes, isCurrent)
                    check(isCurrent())
                    requireDeviceUnlocked()
                    check(file.matches(notice, bytes))
                    true
                }.also { changes.update { value -> value + 1 } }
            }
            val file = AtomicFile(target)
            val (manifest, bytes) = file.openRead().buffered().use { raw ->
                DataInputStream(raw).run {
                    val manifest = readAccidentNotice(this, notice.id)
                    // A file whose manifest differs from the requested notice yields null.
                    if (manifest.notice != notice) return@withContext null
                    manifest to readAccidentOriginal(this, manifest, privateCipher, owner)
                }
            }
            // Re-store a plaintext notice in encrypted form when a cipher is available.
            if (!manifest.encrypted && privateCipher != null) file.store(notice, bytes, isCurrent)
            // Let the legacy archive migrate a matching copy; I/O and format errors there are ignored.
            runCatching {
                // The legacy copy is handed over only when its bytes equal the ones just read.
                legacy.find(notice.id.toString(), notice.vehicleId.toString())
                    ?.takeIf { it.notice() == notice }
                    ?.let { signed -> legacy.migrate(signed) { old -> old.contentEquals(bytes) } }
            }.onFailure {
                // Any other failure propagates to the caller.
                if (it !is IOException && it !is IllegalArgumentException) throw it
            }
            // These are rechecked after all the I/O, so bytes are not returned to a stale caller
            // or while the device is locked.
            check(isCurrent())
            requireDeviceUnlocked()
            bytes
        }
    }

    private fun noticeFile(id: UUID) = File(directory, "$id.notice")
    private fun requireDeviceUnlocked() {
        // Without a KeyguardManager, the lock check is skipped.
        val keyguard = context.getSystemService(KeyguardManager::class.java) ?: return
        if (keyguard.isDeviceLocked) throw IOException("Accident original unavailable while the device is locked")
    }
    /**
     * Because isCurrent and the lock state are checked before finishWrite, a failure reaches
     * failWrite and leaves the previous file in place.
     */
    private fun AtomicFile.store(notice: AccidentNotice, bytes: ByteArray, isCurrent: () -> Boolean = { true }) {
        val output = startWrite()
        try {
            writeAccidentNotice(output, notice, bytes, privateCipher, owner)
            check(isCurrent())
            requireDeviceUnlocked()
            finishWrite(output)
        } catch (failure: Exception) {
            failWrite(output)
            throw failure
        }
    }
    private fun AtomicFile.existingMatches(
        notice: AccidentNotice,
        bytes: ByteArray,
    ): Boolean = try {
        matches(notice, bytes)
    } catch (_: IllegalArgumentException) {
        false
    } catch (_: EOFException) {
        false
    }
    private fun AtomicFile.matches(notice: AccidentNotice, bytes: ByteArray): Boolean {
        return DataInputStream(openRead().buffered()).use { input ->
            val manifest = readAccidentNotice(input, notice.id)
            if (
                manifest.notice != notice ||
                manifest.encrypted != (privateCipher != null)
            ) return@use false
            if (manifest.encrypted) readAccidentOriginal(input, manifest, privateCipher, owner).contentEquals(bytes)
            else {
                // Comparing lengths first rejects a wrong size without reading the body.
                if (manifest.pdfLength.toLong() != bytes.size.toLong()) return@use false
                // Compare the stored plaintext chunk by chunk without loading it whole.
                val actual = ByteArray(32768)
                var index = 0
                while (index < bytes.size) {
                    // For a 70,000-byte PDF, the chunks are 32,768, 32,768 and 4,464 bytes.
                    val count = minOf(actual.size, bytes.size - index)
                    input.readFully(actual, 0, count)
                    repeat(count) { if (actual[it] != bytes[index + it]) return@use false }
                    index += count
                }
                true
            }
        }
    }

    companion object {
        /**
         * A single lock serves every instance and every account.
         */
        internal val access = Mutex()
        /**
         * Because this counter is shared, a write through any instance refreshes all observers.
         */
        private val changes = MutableStateFlow(0L)
    }
}
