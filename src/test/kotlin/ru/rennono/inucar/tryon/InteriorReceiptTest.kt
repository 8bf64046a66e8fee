/*
 * Checks that an interior render whose submission failed partway is recovered from its file
 * receipt instead of being submitted again. The fake gateway counts submits, records each key and
 * can throw on submit. The first service run leaves a pending receipt once submit throws. A second
 * receipts object over the same folder then makes the service find the job under the stored key,
 * ignoring the new photo and look, and clears the receipt. A receipts object whose session check
 * returns false refuses to begin.
 */
package ru.rennono.inucar.tryon

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import ru.rennono.inucar.feature.tryon.CreditState
import ru.rennono.inucar.feature.tryon.JobStatus
import ru.rennono.inucar.feature.tryon.interior.FileInteriorReceipts
import ru.rennono.inucar.feature.tryon.interior.InteriorGateway
import ru.rennono.inucar.feature.tryon.interior.InteriorJob
import ru.rennono.inucar.feature.tryon.interior.InteriorLook
import ru.rennono.inucar.feature.tryon.interior.InteriorPreset
import ru.rennono.inucar.feature.tryon.interior.InteriorTryOnService

/** Receipt recovery: a submission cut off by a crash is looked up by its key, never paid for twice. */
class InteriorReceiptTest {
    /**
     * Both receipts objects read and write `folder.root`, so the pending receipt outlives the
     * first service the way a file would outlive a restart.
     */
    @get:Rule val folder = TemporaryFolder()
    private val owner = "acc-1"
    /**
     * The first run's photo; the recovered result must carry these bytes, not the `byteArrayOf(9)`
     * given to the second run.
     */
    private val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 0xFF.toByte(), 0xD9.toByte())
    private val look = InteriorLook().applyPreset(InteriorPreset.Sport)

    /**
     * `dropSubmit` is a var so the test can make the first submit fail and let later calls
     * succeed.
     */
    private class Server(var dropSubmit: Boolean) : InteriorGateway {
        var submits = 0
        var keys = mutableListOf<String>()
        // The job id is "job-" plus the key, cut to 40 characters: key "abc" gives "job-abc". The
        // test rebuilds the same id to prove which key the result came from.
        private fun ready(key: String) = InteriorJob(
            "job-$key".take(40), "interior", JobStatus.Ready, CreditState.Captured,
            expiresAt = Instant.now().plusSeconds(3_600).toString(), downloadUrl = "https://render.example/a.png",
        )
        override suspend fun account() = "acc-1"
        override suspend fun submit(owner: String, key: String, jpeg: ByteArray, selection: String, studioStamp: Boolean): InteriorJob {
            submits++
            keys += key
            // The key is recorded before the throw, so `byKey` later passes its `check` for that
            // key although the submit failed.
            if (dropSubmit) throw IOException("connection reset")
            return ready(key)
        }
        override suspend fun job(owner: String, id: String) = ready(keys.last())
        // `check` throws IllegalStateException for a key never sent to `submit`, so a lookup under
        // any other key fails the test.
        override suspend fun byKey(owner: String, key: String) = ready(key).also { check(key in keys) }
        override suspend fun after(owner: String, job: InteriorJob) = byteArrayOf(7)
    }

    @Test fun crashedSubmissionIsLookedUpByKey() = runBlocking {
        val server = Server(dropSubmit = true)
        val before = FileInteriorReceipts(folder.root, owner) { true }
        // `assertThrows` takes a plain block, so the suspending `render` runs in its own nested
        // `runBlocking`.
        assertThrows(IOException::class.java) { runBlocking { InteriorTryOnService(server, before).render(photo, look, false) } }
        val stored = checkNotNull(before.pending())
        // After a restart the stored request wins over a new photo, and is found by its key.
        server.dropSubmit = false
        val after = FileInteriorReceipts(folder.root, owner) { true }
        // `pause = {}` removes any wait between polls, so the test does not sleep.
        val result = InteriorTryOnService(server, after, pause = {}).render(byteArrayOf(9), InteriorLook(), false)
        // Still 1: only the failed first attempt reached `submit`.
        assertEquals(1, server.submits)
        assertArrayEquals(photo, result.before)
        assertEquals("job-${stored.receipt.key}".take(40), result.jobId)
        assertNull(after.pending())
        // A receipt written after the session ended is refused.
        assertThrows(IllegalStateException::class.java) { FileInteriorReceipts(folder.root, owner) { false }.begin(photo, look, false) }
        // Makes `runBlocking` return Unit, the return type JUnit expects of a test method.
        Unit
    }
}
