/*
 * Runs one interior try-on render at a time against a remote gateway, keeping a single saved
 * receipt so an interrupted request can be resumed instead of submitted again. render and resume
 * both take a lock shared by every instance, read the pending receipt and confirm the signed-in
 * account matches the receipt owner before calling finish. finish reuses the job found under the
 * receipt key or submits a new one, polls it until terminal, downloads and validates the media,
 * and then marks the receipt complete. Many failure paths also complete the receipt, flagged
 * expired when the result can no longer be fetched.
 */
package ru.rennono.inucar.feature.tryon.interior

import java.io.IOException
import java.time.DateTimeException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.rennono.inucar.feature.tryon.CreditState
import ru.rennono.inucar.feature.tryon.JobStatus
import ru.rennono.inucar.feature.tryon.TryOnHttpError
import ru.rennono.inucar.feature.tryon.TryOnSignInRequired

/**
 * Reserves, submits, resumes, polls, and authenticates the one saved receipt.
 */
class InteriorTryOnService(
    private val api: InteriorGateway,
    private val receipts: FileInteriorReceipts,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val now: () -> Instant = { Instant.now() },
    private val validateMedia: (ByteArray) -> Unit = {},
) {
    suspend fun render(
        jpeg: ByteArray,
        look: InteriorLook,
        studioStamp: Boolean,
    ): InteriorResult = requests.withLock {
        val pending = withContext(Dispatchers.IO) { receipts.pending() }
        if (pending != null) {
            val owner = account()
            // An unfinished receipt takes priority, so the new jpeg, look and stamp are ignored;
            // with createMissing left false, a key the server no longer knows throws
            // InteriorSubmissionMissing rather than resubmitting.
            return finish(owner = owner, pending = pending, lookup = true)
        }
        if (!look.hasSelection) throw InteriorFailure(InteriorIssue.Selection)
        if (!validInteriorJpeg(jpeg)) throw InteriorFailure(InteriorIssue.Photo)
        val owner = account()
        // begin saves the receipt before any network call, and its second value decides whether
        // finish first asks the server for a job under the key.
        val (created, lookup) = withContext(Dispatchers.IO) {
            receipts.begin(jpeg, look, studioStamp)
        }
        finish(owner = owner, pending = created, lookup = lookup)
    }

    // Returns null when nothing is pending or the saved key differs; resubmit lets finish send the
    // saved original again when the server has no job for the key.
    suspend fun resume(key: String, resubmit: Boolean = false): InteriorResult? =
        requests.withLock {
            val pending = withContext(Dispatchers.IO) { receipts.pending() }
            if (pending == null || pending.receipt.key != key) return null
            val owner = account()
            finish(
                owner = owner,
                pending = pending,
                lookup = true,
                createMissing = resubmit,
            )
        }

    suspend fun reset(key: String): Unit = requests.withLock {
        withContext(Dispatchers.IO) { receipts.reset(key) }
    }

    private suspend fun account(): String {
        val owner = api.account()
        // A mismatch stops before any lookup or submission, so a receipt is never worked on under
        // another account.
        if (owner != receipts.owner) throw TryOnSignInRequired()
        return owner
    }

    private suspend fun finish(
        owner: String,
        pending: PendingInterior,
        lookup: Boolean,
        createMissing: Boolean = false,
    ): InteriorResult {
        val (receipt, original) = pending
        val reused = when {
            !lookup -> null
            else -> try {
                api.byKey(owner, receipt.key)
            } catch (failure: TryOnHttpError) {
                // Only 404 with render_not_found means no job exists yet; any other HTTP error
                // propagates and leaves the receipt pending.
                if (failure.status != 404 || failure.code != "render_not_found") {
                    throw failure
                }
                null
            }
        }
        if (lookup && reused == null && !createMissing) {
            throw InteriorSubmissionMissing(receipt.key)
        }
        var job = reused ?: try {
            api.submit(
                owner = owner,
                key = receipt.key,
                jpeg = original,
                selection = receipt.selection,
                studioStamp = receipt.studioStamp,
            )
        } catch (failure: TryOnHttpError) {
            // These statuses reject the request itself, so the receipt is closed, marked expired
            // only for 402, before rethrowing; other statuses keep it for a later resume.
            if (failure.status in TerminalCreateStatuses) {
                withContext(Dispatchers.IO) {
                    receipts.complete(receipt, expired = failure.status == 402)
                }
            }
            throw failure
        }

        // A monotonic mark keeps wall-clock changes from affecting the limit; with 3000 ms pauses,
        // at most about 240 polls fit in 720 seconds.
        val started = TimeSource.Monotonic.markNow()
        while (!job.status.terminal) {
            // Give up after twelve minutes of polling.
            if (started.elapsedNow().inWholeSeconds >= 720L) {
                throw InteriorFailure(InteriorIssue.Processing)
            }
            pause(3000L)
            val next = try {
                api.job(owner, job.id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: IllegalStateException) {
                unavailable(receipt)
            }
            // A poll result that the previous job does not accept ends the render as unavailable
            // instead of replacing the tracked job.
            if (job.asSharedJob().accepts(next.asSharedJob()).not()) unavailable(receipt)
            job = next
        }
        val finished = job
        if (finished.status == JobStatus.Failed) {
            withContext(Dispatchers.IO) { receipts.complete(receipt) }
            throw InteriorFailure(
                InteriorIssue.Failed,
                finished.failureReason,
                refunded = finished.creditState == CreditState.Refunded,
            )
        }
        // Both an unparsable and a missing expiry end as unavailable.
        val expiry = try {
            finished.expiry
        } catch (_: DateTimeException) {
            null
        } ?: unavailable(receipt)
        // An expiry equal to now already counts as expired.
        if (expiry <= now()) {
            withContext(Dispatchers.IO) { receipts.complete(receipt, expired = true) }
            throw InteriorFailure(InteriorIssue.Expired)
        }
        // The URL is only checked here; a missing or blank one makes the result unavailable.
        finished.downloadUrl?.takeIf { it.isNotBlank() } ?: unavailable(receipt)
        withContext(Dispatchers.IO) { receipts.saveExpiry(expiry) }
        val media = try {
            api.after(owner, finished)
        } catch (failure: IllegalArgumentException) {
            unavailable(receipt)
        } catch (failure: IOException) {
            // A non-HTTP IOException has a null status, which is never in MissingStatuses, so only
            // its message decides; unmatched errors propagate and leave the receipt pending.
            if ((failure as? TryOnHttpError)?.status !in MissingStatuses &&
                failure.message !in MediaFailures
            ) throw failure
            unavailable(receipt)
        }
        // A validation failure closes the receipt as expired, while success closes it normally
        // before the result is returned.
        withContext(Dispatchers.IO) {
            try {
                validateMedia(media)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                receipts.complete(receipt, expired = true)
                throw InteriorFailure(InteriorIssue.Unavailable)
            }
            receipts.complete(receipt)
        }
        return InteriorResult(original, media, expiry, finished.id)
    }

    private suspend fun unavailable(receipt: InteriorReceipt): Nothing {
        withContext(Dispatchers.IO) { receipts.complete(receipt, expired = true) }
        throw InteriorFailure(InteriorIssue.Unavailable)
    }

    private companion object {
        /**
         * Held in the companion object, so renders, resumes and resets are serialized across all
         * instances.
         */
        val requests = Mutex()
        val TerminalCreateStatuses = setOf(400, 402, 413, 415, 422)
        val MissingStatuses = setOf(404, 410)
        val MediaFailures = setOf(
            "Missing result image",
            "Missing response body",
            "Response exceeds size limit",
        )
    }
}
