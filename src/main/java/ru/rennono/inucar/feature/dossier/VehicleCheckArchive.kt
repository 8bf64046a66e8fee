/*
 * Stores one account's vehicle-check data on disk as JSON: the check archive, older reports, a
 * consent record and a directory of per-job registration-check attachments. Every public operation
 * goes through transaction, which switches to the IO dispatcher, takes one mutex shared by all
 * instances and throws CancellationException once isCurrent returns false. Reads first restore any
 * leftover .bak copy. Writes go to a synced .new file that is atomically moved over the target, so
 * readers see either the old body or the new one. Archive changes are read-modify-write under the
 * lock, are written only when the result differs, and erase the attachments of newly removed
 * checks.
 */
package ru.rennono.inucar.feature.dossier

import android.content.Context
import ru.rennono.inucar.data.apiJson
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VehicleCheckArchive(
    directory: File,
    accountId: String,
    private val isCurrent: () -> Boolean = { true },
) {
    private val files = vehicleCheckArchiveFiles(directory, accountId)
    private val checks = files[0]
    private val legacy = files[1]
    private val consent = files[2]
    // Attachments live in a sibling directory named after the checks file, one file per job id.
    private val registrations = File(directory, "${checks.nameWithoutExtension}-registration")

    // noBackupFilesDir is excluded from Android auto backup, so these files stay on the device.
    constructor(context: Context, accountId: String, isCurrent: () -> Boolean = { true }) :
        this(File(context.noBackupFilesDir, "garage-checks"), accountId, isCurrent)

    suspend fun purge() = transaction {
        eraseVehicleCheckFiles(files)
        // check throws IllegalStateException if any part of the attachment directory remains after
        // deletion.
        check(registrations.deleteRecursively())
    }

    suspend fun consent(): VehicleCheckConsent? = transaction {
        read(consent)?.let { apiJson.decodeFromString(VehicleCheckConsent.serializer(), it) }
    }

    suspend fun saveConsent(value: VehicleCheckConsent?) = transaction {
        // files[2] is the consent file, so saving null removes the stored consent.
        if (value == null) eraseVehicleCheckFiles(listOf(files[2]))
        else write(consent, apiJson.encodeToString(VehicleCheckConsent.serializer(), value))
    }
    suspend fun openChecks(): CheckArchiveData = transaction { readChecks() }

    suspend fun registrationCheck(record: CheckRecord): RegistrationCheckResult? =
        registrationCheckAttachment(record)?.result

    suspend fun registrationCheckAttachment(record: CheckRecord): RegistrationCheckAttachment? =
        transaction { readRegistrationCheck(record) }

    private fun readRegistrationCheck(record: CheckRecord): RegistrationCheckAttachment? =
        read(registrationFile(record.jobId))
            ?.let { apiJson.decodeFromString<RegistrationCheckAttachment>(it) }
            ?.takeIf { it.vin == record.target.vin }

    suspend fun saveRegistrationCheck(
        record: CheckRecord,
        result: RegistrationCheckResult,
    ): RegistrationCheckAttachment = transaction {
        // Attachments are accepted only for a ready report with the same VIN that contains a
        // purchaseHistory item; otherwise check throws IllegalStateException before anything is
        // written.
        val report = readChecks().readyReport(record.jobId)
        val vin = checkNotNull(record.target.vin)
        check(report != null && report.target.vin == vin &&
            report.items.any { it.id == "purchaseHistory" })
        val verified = result.isVerifiedFor(vin)
        check(verified || result.isSnapshotFor(vin))
        // A verified result skips the lookup, so it always replaces whatever was stored.
        val existing = if (verified) null else readRegistrationCheck(record)
        // A stored verified result is kept; the new result goes into the attachment's third slot.
        val next = if (existing?.result?.isVerifiedFor(vin) == true)
            existing.copy(existing.vin, existing.result, result)
        else RegistrationCheckAttachment(vin = vin, result = result)
        write(
            registrationFile(record.jobId),
            apiJson.encodeToString(RegistrationCheckAttachment.serializer(), next),
        )
        next
    }
    suspend fun mergeChecks(records: List<CheckRecord>): CheckArchiveData =
        changeChecks { it.merge(records) }

    suspend fun removeCheck(id: String, permanently: Boolean = true): CheckArchiveData =
        changeChecks { it.remove(id, permanently) }

    suspend fun finishReadyDeliveries(accept: (CheckRecord) -> Boolean): CheckArchiveData =
        changeChecks { it.finishDeliveries(accept) }

    private suspend fun changeChecks(
        change: (CheckArchiveData) -> CheckArchiveData,
    ): CheckArchiveData = transaction {
        val current = readChecks()
        val next = change(current)
        // Only ids that are newly removed by this change lose their attachment files; ids that
        // were already removed are skipped.
        val removed = (next.removed - current.removed).map(::registrationFile)
        eraseVehicleCheckFiles(removed)
        if (next != current)
            write(checks, apiJson.encodeToString(CheckArchiveData.serializer(), next))
        next
    }

    private fun registrationFile(id: String): File = File(
        registrations,
        "${UUID.nameUUIDFromBytes(id.lowercase().encodeToByteArray())}.json",
    )

    suspend fun previousReports(): List<LegacyReport> = transaction { readLegacy() }

    suspend fun mergePreviousReports(reports: List<LegacyReport>): List<LegacyReport> = transaction {
        val current = readLegacy()
        val next = mergeLegacyReports(current, reports)
        if (next != current)
            write(legacy, apiJson.encodeToString(LegacyReports.serializer(), LegacyReports(reports = next)))
        next
    }

    private fun readChecks(): CheckArchiveData = read(checks)
        ?.let { apiJson.decodeFromString(CheckArchiveData.serializer(), it).merge(emptyList()) }
        ?: CheckArchiveData()

    private fun readLegacy(): List<LegacyReport> = read(legacy)?.let(::decodeLegacyReports)
        ?: emptyList()

    private suspend fun <T> transaction(action: () -> T): T = withContext(Dispatchers.IO) {
        // The mutex lives in the companion object, so two instances, even for different accounts,
        // never run transactions at the same time.
        mutex.withLock {
            if (!isCurrent()) throw CancellationException("Vehicle check account changed")
            action()
        }
    }

    private fun read(file: File): String? {
        recoverAtomicFileBackup(file)
        return try {
            file.readText()
        } catch (missing: FileNotFoundException) {
            // A FileNotFoundException for a file that still exists, such as an unreadable one, is
            // rethrown; only a truly absent file maps to null.
            if (file.exists()) throw missing else null
        }
    }

    private fun write(file: File, body: String) {
        recoverAtomicFileBackup(file)
        val parent = checkNotNull(file.parentFile)
        // Creates the parent directory on first write; check fails if it cannot be created.
        check(parent.isDirectory || parent.mkdirs())
        val next = File("${file.path}.new")
        try {
            FileOutputStream(next).use {
                it.write(body.encodeToByteArray())
                // Syncing before the move makes sure the bytes are on disk before the new name
                // becomes visible.
                it.fd.sync()
            }
            Files.move(
                next.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the .new file no longer exists and this delete does nothing;
            // after a failure it removes the partial file.
            next.delete()
        }
    }

    private fun recoverAtomicFileBackup(file: File) {
        val backup = File("${file.path}.bak")
        if (backup.exists())
            // A leftover .bak copy takes precedence and replaces the current file.
            Files.move(
                backup.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
    }

    private companion object {
        val mutex = Mutex()
    }
}
