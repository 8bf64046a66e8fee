/*
 * Keeps at most one pending try-on operation per account as JSON records plus a source JPEG in a
 * per-account directory, and moves it through staging, upload confirmation, pausing, render-job
 * updates and completion. Each state change writes recovery.json before pending.json, and load
 * reconciles the two copies. Finished Ready jobs are kept as complete.json with a copy of the
 * source under ready/, and jobs that have a studio car id are also queued in studio-ready until
 * marked delivered. Every public method runs under one lock held in the companion object, so all
 * instances share it. The changes flow is bumped after mutations so observers know to reload.
 */
package ru.rennono.inucar.feature.tryon

import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class TryOnOperationStore(private val directory: File) {

    /**
     * Reads pending.json first and falls back to recovery.json. It throws when pending.json is
     * unreadable and no recovery copy exists, and throws LostTryOnReceipt when neither record
     * exists but a matching source JPEG does.
     */
    fun load(accountId: String): PendingTryOn? {
        return synchronized(lock) {
            val current = record(accountId)
            val recovery = recoveryRecord(accountId)
            if (current.exists()) {
                try {
                    val stored = readRecord(current, accountId)
                    // Once pending.json has a job id, it is returned without reading
                    // recovery.json.
                    if (stored.jobId != null || !recovery.exists()) return stored
                    // The recovery copy of the same operation wins once it already carries a job id.
                    val saved = runCatching { readRecord(recovery, accountId) }.getOrNull() ?: return stored
                    // Example: pending has key A and no job, recovery has key A and job j1, so the
                    // recovery copy is returned. If recovery has key B instead, pending is
                    // returned.
                    return if (saved.key == stored.key && saved.jobId != null) saved else stored
                } catch (failure: Exception) {
                    // An unreadable or foreign pending.json falls through to the recovery read
                    // below when that file exists.
                    if (!recovery.exists()) throw failure
                }
            }
            if (recovery.exists()) return readRecord(recovery, accountId)
            // A source image left without any record means the receipt was lost.
            val sourceLeft = accountDirectory(accountId).listFiles().orEmpty().any { file ->
                file.isFile && file.extension == "jpg" && tryOnIdentifier.matches(file.nameWithoutExtension)
            }
            if (sourceLeft) throw LostTryOnReceipt()
            null
        }
    }

    /**
     * If any operation is already stored, it is returned unchanged and the new look and JPEG are
     * ignored. Leftover background-failure and rejection files are cleared only here.
     */
    fun begin(
        accountId: String,
        look: TryOnLook,
        jpeg: ByteArray,
        studioCarId: String? = null,
        confirmedForUpload: Boolean = false,
    ): PendingTryOn {
        return synchronized(lock) {
            // Because synchronized is inline, this return leaves begin itself. Re-entering the
            // lock through load is allowed because JVM monitors are reentrant.
            load(accountId)?.let { return it }
            val operation = PendingTryOn(
                accountId = accountId,
                key = UUID.randomUUID().toString(),
                look = look,
                studioCarId = studioCarId,
                confirmedForUpload = confirmedForUpload,
            )
            val tempSource = source(operation)
            backgroundFailureFile(accountId).deleteTracked()
            submissionRejectionFile(accountId).deleteTracked()
            try {
                // The staging record is written before the source image so a crash can be recovered.
                val staging = operation.copy(staging = true)
                recoveryRecord(accountId).writeRecord(staging)
                writeTryOnFile(tempSource, jpeg)
                // Overwrites the staging copy in recovery.json and creates pending.json from the
                // operation as it was built.
                operation.writeCurrent()
            } catch (failure: Exception) {
                // Cleanup errors are swallowed so that the original write failure is the one
                // rethrown.
                runCatching { finish(operation) }
                throw failure
            }
            notifyChanged()
            operation
        }
    }

    /**
     * The Boolean is true only when a stored staging record had no usable source and was
     * discarded. It is false when nothing was stored or a record was returned.
     */
    fun loadForRecovery(accountId: String): Pair<PendingTryOn?, Boolean> {
        return synchronized(lock) {
            val stored = load(accountId) ?: return null to false
            val operation = restoreStaging(stored)
            operation to (operation == null)
        }
    }

    /**
     * Records that carry a job id or are not staging come back unchanged. A staging record is
     * promoted only if its source passes uploadSource; otherwise the operation is finished and
     * null returned.
     */
    fun restoreStaging(operation: PendingTryOn): PendingTryOn? {
        return synchronized(lock) {
            val stored = load(operation.accountId)?.takeIf { it.key == operation.key } ?: return null
            if (stored.jobId != null || !stored.staging) return stored
            if (uploadSource(stored) == null) {
                finish(stored)
                return null
            }
            val active = stored.copy(staging = false)
            active.writeCurrent()
            notifyChanged()
            active
        }
    }

    /**
     * Treats the operation as legacy only when it equals the stored record, has no job, is
     * unconfirmed and not paused, and neither pending.json nor its JPEG exists, meaning it came
     * from recovery.json alone.
     */
    fun discardUnacceptedLegacyReceipt(operation: PendingTryOn): Boolean {
        return synchronized(lock) {
            val stored = load(operation.accountId) ?: return false
            val legacy = stored == operation && stored.jobId == null && !stored.confirmedForUpload &&
                !stored.paused && !record(stored.accountId).exists() && !source(stored).exists()
            if (!legacy) return false
            finish(stored)
            true
        }
    }

    fun confirmUpload(operation: PendingTryOn): PendingTryOn? {
        return synchronized(lock) {
            val stored = load(operation.accountId)?.takeIf { it.key == operation.key } ?: return null
            // These cases leave everything untouched and return the stored record, so repeated
            // confirmation is a no-op.
            if (stored.jobId != null || stored.confirmedForUpload || stored.paused || uploadSource(stored) == null) return stored
            val authorized = stored.copy(confirmedForUpload = true)
            authorized.writeCurrent()
            notifyChanged()
            authorized
        }
    }

    /**
     * Throws IllegalStateException if no record with the same key is stored, or if a stored job
     * exists and does not accept next. A stored job id must come with a status and a credit state.
     */
    fun accept(operation: PendingTryOn, next: RenderJob): PendingTryOn {
        return synchronized(lock) {
            val stored = load(operation.accountId)
            check(stored != null && stored.key == operation.key)
            if (stored.jobId != null) {
                check(RenderJob(stored.jobId, checkNotNull(stored.status), checkNotNull(stored.creditState)).accepts(next))
            }
            val active = stored
                .copy(jobId = next.id, status = next.status, creditState = next.creditState)
            // The new state is persisted before completion handling. saveCompleted must run before
            // finish, because finish deletes the source JPEG it copies.
            active.writeCurrent()
            if (next.finished && next.status == JobStatus.Ready) {
                saveCompleted(active)
                finish(operation)
            } else if (next.finished) finish(operation) else notifyChanged()
            active
        }
    }

    fun setPaused(operation: PendingTryOn, paused: Boolean): PendingTryOn? {
        return synchronized(lock) {
            val stored = load(operation.accountId)
                ?.takeIf { it.key == operation.key }
                ?: return null
            // Writes and notifies even when the paused value is unchanged, and does not look at
            // the job state.
            val active = stored.copy(paused = paused)
            active.writeCurrent()
            notifyChanged()
            active
        }
    }

    fun acceptBackground(operation: PendingTryOn, job: RenderJob): Boolean {
        return synchronized(lock) {
            // Requires the exact stored record, so any pause, confirmation or job update since the
            // caller loaded it makes this return false.
            if (load(operation.accountId) != operation || operation.paused) return false
            if (job.status == JobStatus.Failed) {
                // The failure file is written before accept, so it stays even if accept then
                // throws on a rejected transition.
                writeTryOnFile(
                    backgroundFailureFile(operation.accountId),
                    tryOnJson.encodeToString(job).encodeToByteArray(),
                )
            }
            accept(operation, job)
            true
        }
    }

    /**
     * A missing or malformed file yields null.
     */
    fun backgroundFailure(accountId: String): RenderJob? = synchronized(lock) {
        runCatching {
            tryOnJson.decodeFromString<RenderJob>(backgroundFailureFile(accountId).readText())
        }.getOrNull()
    }

    private fun backgroundFailureFile(accountId: String) =
        File(accountDirectory(accountId), "background-failure.json")

    fun rejectSubmission(operation: PendingTryOn, status: Int) {
        synchronized(lock) {
            // Only an unchanged, unsubmitted, unpaused operation is rejected. The rejection file
            // stays until the next begin.
            if (load(operation.accountId) != operation || operation.jobId != null || operation.paused) return
            val rejection = TryOnSubmissionRejection(operation.key, status)
            writeTryOnFile(
                submissionRejectionFile(operation.accountId),
                tryOnJson.encodeToString(rejection).encodeToByteArray(),
            )
            finish(operation)
        }
    }

    fun submissionRejection(accountId: String): TryOnSubmissionRejection? = synchronized(lock) {
        val file = submissionRejectionFile(accountId)
        // A missing file gives null, but malformed JSON throws here, unlike backgroundFailure.
        file.takeIf(File::exists)?.readText()?.let { tryOnJson.decodeFromString<TryOnSubmissionRejection>(it) }
    }

    private fun submissionRejectionFile(accountId: String) =
        File(accountDirectory(accountId), "submission-rejection.json")

    fun latest(accountId: String): CompletedTryOn? = synchronized(lock) {
        runCatching {
            tryOnJson.decodeFromString<CompletedTryOn>(completed(accountId).readText())
        }.getOrNull()
    }

    fun latestSource(accountId: String, jobId: String): ByteArray? {
        return synchronized(lock) {
            val saved = latest(accountId)?.takeIf { it.jobId == jobId } ?: return null
            val source = completedSource(accountId, saved.jobId)
            val length = source.length()
            // A missing file reports length 0, so it also yields null, as does a file of 8,388,608
            // bytes or more.
            if (length in 1 until 8_388_608L) source.readBytes() else null
        }
    }

    fun forgetCompleted(accountId: String, jobId: String) {
        synchronized(lock) {
            // Does nothing unless jobId matches the latest completed result.
            val saved = latest(accountId)?.takeIf { it.jobId == jobId } ?: return
            completed(accountId).deleteTracked()
            completedSource(accountId, saved.jobId).deleteTracked()
        }
    }

    fun studioDeliveries(accountId: String): List<CompletedTryOn> {
        return synchronized(lock) {
            val files = studioDeliveryDirectory(accountId).listFiles().orEmpty()
            files.mapNotNull { file ->
                runCatching {
                    // Skips non-files and files that are empty or over 16,384 bytes. Any failure,
                    // including a bad name or JSON, drops just that entry.
                    require(file.isFile && file.length() in 1..4_096L * 4L)
                    val delivery = tryOnJson.decodeFromString<CompletedTryOn>(file.readText())
                    delivery.takeIf {
                        // Entries without a studio car id, or whose file name differs from their
                        // job id, are ignored.
                        it.studioCarId != null && file.name == "${it.jobId}.json"
                    }
                }.getOrNull()
            }
        }
    }

    fun markStudioDelivered(accountId: String, delivery: CompletedTryOn) {
        synchronized(lock) {
            studioDeliveryFile(accountId, delivery.jobId).deleteTracked()
        }
    }

    /**
     * Runs inside accept's lock. With no source file, no ready copy is written and latestSource
     * later returns null. The studio queue file is written before complete.json.
     */
    private fun saveCompleted(operation: PendingTryOn) {
        val accountId = operation.accountId
        val jobId = checkNotNull(operation.jobId)
        val previous = latest(accountId)
        val source = source(operation)
        if (source.isFile) {
            writeTryOnFile(completedSource(accountId, jobId), source.readBytes())
        }
        val saved = CompletedTryOn(jobId, operation.look, operation.studioCarId, operation.key)
        val encoded = tryOnJson.encodeToString(saved).encodeToByteArray()
        if (operation.studioCarId != null) {
            writeTryOnFile(studioDeliveryFile(accountId, jobId), encoded)
        }
        writeTryOnFile(completed(accountId), encoded)
        if (previous != null && previous.jobId != jobId) {
            // The ready copy of the previous result is removed with a plain delete, so a failure
            // here is ignored.
            completedSource(accountId, previous.jobId).delete()
        }
    }

    private fun completed(accountId: String) = File(accountDirectory(accountId), "complete.json")

    private fun studioDeliveryDirectory(accountId: String) =
        File(accountDirectory(accountId), "studio-ready")

    private fun studioDeliveryFile(accountId: String, jobId: String): File {
        // Throws IllegalArgumentException for a job id that does not match tryOnIdentifier.
        require(tryOnIdentifier.matches(jobId))
        return File(studioDeliveryDirectory(accountId), "$jobId.json")
    }

    private fun completedSource(accountId: String, jobId: String): File {
        require(tryOnIdentifier.matches(jobId))
        return File(accountDirectory(accountId), "ready/$jobId.jpg")
    }

    /**
     * Deletes nothing unless the currently loaded record has the same key. The source goes first,
     * so an interrupted finish never leaves a JPEG without records, which load would report as
     * LostTryOnReceipt.
     */
    fun finish(operation: PendingTryOn) {
        synchronized(lock) {
            if (load(operation.accountId)?.key != operation.key) return
            source(operation).deleteTracked()
            recoveryRecord(operation.accountId).deleteTracked()
            record(operation.accountId).deleteTracked()
            notifyChanged()
        }
    }

    fun source(operation: PendingTryOn) = File(accountDirectory(operation.accountId), "${operation.key}.jpg")

    fun uploadSource(operation: PendingTryOn): File? {
        val source = source(operation)
        return source.takeIf {
            // Example: a 0-byte file or one of exactly 8,388,608 bytes gives null, while 1 byte up
            // to 8,388,607 is accepted.
            it.isFile && it.length() in 1 until 8_388_608L
        }
    }

    private fun record(accountId: String) = File(accountDirectory(accountId), "pending.json")

    private fun recoveryRecord(accountId: String) = File(accountDirectory(accountId), "recovery.json")

    private fun accountDirectory(accountId: String): File {
        // Throws IllegalArgumentException before any path is built from an account id that does
        // not match tryOnIdentifier.
        require(tryOnIdentifier.matches(accountId))
        return File(directory, accountId)
    }

    private fun readRecord(file: File, accountId: String): PendingTryOn =
        tryOnJson.decodeFromString<PendingTryOn>(file.readText()).also {
            // A record for another account throws IllegalStateException, which load treats like an
            // unreadable pending.json.
            check(it.accountId == accountId)
        }

    private fun File.writeRecord(operation: PendingTryOn) =
        writeTryOnFile(this, tryOnJson.encodeToString(operation).encodeToByteArray())

    private fun PendingTryOn.writeCurrent() {
        // If the second write fails, recovery.json is ahead. load uses it when pending.json is
        // unreadable, or when it has a job id for the same key that pending.json lacks.
        recoveryRecord(accountId).writeRecord(this)
        record(accountId).writeRecord(this)
    }

    private fun File.deleteTracked() {
        // A missing file counts as deleted. A failed delete throws, which stops finish before it
        // removes the files after it.
        if (exists() && !delete()) {
            throw IOException("Try-on operation could not be closed")
        }
    }

    companion object {
        /**
         * Static, so every store shares the same lock and revision whatever its directory.
         */
        private val lock = Any()
        private val revision = MutableStateFlow(0L)
        val changes: StateFlow<Long> = revision.asStateFlow()
        val reconciliation = Mutex()

        /**
         * Each mutation produces a new value, and StateFlow only emits when the value changes.
         */
        private fun notifyChanged() { revision.value += 1L }
    }
}
