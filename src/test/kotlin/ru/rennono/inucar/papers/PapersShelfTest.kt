/*
 * Exercises PapersRepository and its helpers against LocalRecords in a temporary folder, with
 * owner "owner" and vehicle "veh-1". Covered are a policy with a staged PDF, manual and synced
 * signed orders, unlock attempt bookkeeping, sheet edge detection and erasure of one account's
 * papers. book() waits past the Loading state of observe(), so each check reads the state left by
 * the writes before it.
 */
package ru.rennono.inucar.papers

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.europrotocol.EuroUnlockResult
import ru.rennono.inucar.feature.papers.contracts.SignedWorkOrder
import ru.rennono.inucar.feature.papers.contracts.signedOrderPayload
import ru.rennono.inucar.feature.papers.documents.PapersLoad
import ru.rennono.inucar.feature.papers.documents.PapersUnlockAttempts
import ru.rennono.inucar.feature.papers.documents.UnlockMethod
import ru.rennono.inucar.feature.papers.documents.PapersRepository
import ru.rennono.inucar.feature.papers.documents.RoadType
import ru.rennono.inucar.feature.papers.documents.accidentArchiveScope
import ru.rennono.inucar.feature.papers.documents.detectPaperQuad
import ru.rennono.inucar.feature.papers.documents.erasePapersAccount
import ru.rennono.inucar.feature.papers.documents.observePolicyEndDate

/** The papers shelf: a policy with its PDF, manual and signed work orders, the lock, the scan's sheet edges, an account's papers erased. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PapersShelfTest {
    @get:Rule val folder = TemporaryFolder()
    private val pdf = "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF".toByteArray()
    /**
     * Lazy, so the TemporaryFolder rule has created its root before the records are opened.
     */
    private val local by lazy { LocalRecords(folder.root, "owner") }
    private val papers by lazy { PapersRepository(local, "veh-1") }

    /**
     * The cast fails the test if the first settled state is anything other than Read.
     */
    private suspend fun book() = (papers.observe().first { it !is PapersLoad.Loading } as PapersLoad.Read).book

    @Test
    fun policyWithItsPdfIsSavedEditedAndRemoved() = runBlocking<Unit> {
        // stageAttachment keeps the bytes and returns a file whose name ends in .pdf. That file is
        // saved under the attachmentFileName key.
        val scan = papers.stageAttachment(pdf)
        assertTrue(scan.name.endsWith(".pdf"))
        val fields = buildJsonObject {
            put("number", "ХХХ 0123456789"); put("insurer", "Страховщик"); put("endDate", "2027-01-09")
        }
        // A null previous value saves a new policy.
        papers.saveRoad(RoadType.POLICY, null, fields, mapOf("attachmentFileName" to scan))
        val policy = checkNotNull(book().policy)
        assertEquals("ХХХ 0123456789", policy.number)
        // The stored fields gain a vehicleId equal to the repository's vehicle.
        assertEquals("veh-1", policy.fields.getValue("vehicleId").jsonPrimitive.content)
        // The attachment flow may first emit null, so the test waits for the first bytes and
        // compares them with what was staged.
        assertArrayEquals(pdf, papers.attachment(policy.attachment("attachmentFileName")).first { it != null })
        // An edit that did not start from the stored policy is refused.
        assertTrue(runCatching { papers.saveRoad(RoadType.POLICY, null, fields, emptyMap()) }.isFailure)

        // The edit starts from the stored policy and changes only endDate. observePolicyEndDate on
        // the records then reports the new date.
        papers.saveRoad(RoadType.POLICY, policy, JsonObject(policy.fields + ("endDate" to JsonPrimitive("2027-02-01"))), emptyMap())
        assertEquals(LocalDate.parse("2027-02-01"), local.observePolicyEndDate().first())
        papers.deleteRoad(RoadType.POLICY, checkNotNull(book().policy))
        assertNull(book().policy)
    }

    @Test
    fun manualWorkOrderIsListedWithItsAttachment() = runBlocking<Unit> {
        // false saves a new order. The title's surrounding spaces are trimmed, as the next check
        // shows.
        papers.saveOrder(local.newId(), false, "  Замена ремня ГРМ ", LocalDate.parse("2026-11-02"), "", papers.stageAttachment(pdf))
        val order = book().orders.first { it.manual }
        assertEquals("Замена ремня ГРМ", order.details.getValue("title").jsonPrimitive.content)
        // Editing an order that was never stored fails; a blank title is refused.
        assertTrue(runCatching { papers.saveOrder(local.newId(), true, "Т", LocalDate.now(), "", null) }.isFailure)
        assertTrue(runCatching { papers.saveOrder(local.newId(), false, "  ", LocalDate.now(), "", null) }.isFailure)
    }

    @Test
    fun signedStudioOrderFromSyncIsListedAndRemoved() = runBlocking<Unit> {
        // The signed order is stored in the same shape account sync uses: a payload, a file map
        // from name to hash, and the list of referenced blobs.
        val sha = local.blobs.putPrivate(pdf)
        val order = SignedWorkOrder(UUID.randomUUID(), "Студия", "Н-7", 12_500, "Kia Rio", null, "XWEAB41AB0001", Instant.parse("2026-12-01T09:00:00Z"), "Иванов И.", sha)
        local.update("contracts-contracts", order.requestId.toString()) {
            buildJsonObject {
                put("key", "contracts"); put("item", signedOrderPayload(order, "$sha.pdf")); put("files", buildJsonObject { put("$sha.pdf", sha) })
            } to listOf(sha)
        }
        val row = book().orders.single { it.signed }
        assertEquals("Н-7", row.details.getValue("number").jsonPrimitive.content)
        // A guest's shelf never shows an account's signed orders.
        val guest = PapersRepository(LocalRecords(folder.root, null), "veh-1")
        assertTrue((guest.observe().first { it !is PapersLoad.Loading } as PapersLoad.Read).book.orders.none { it.signed })
        papers.removeContract(row)
        assertTrue(book().orders.none { it.signed })
    }

    @Test
    fun lockTakesTheDeviceCredentialAfterFallingBackFromBiometrics() = runBlocking {
        // An attempt starts with biometrics. A second begin while it is open returns null, and
        // fallback moves the open attempt to the device credential.
        val attempts = PapersUnlockAttempts()
        val attempt = checkNotNull(attempts.begin(UnlockMethod.BIOMETRIC))
        assertNull(attempts.begin(UnlockMethod.CREDENTIAL))
        assertTrue(attempts.fallback(attempt))
        // A late biometric answer no longer counts.
        assertFalse(attempts.finish(attempt, UnlockMethod.BIOMETRIC, EuroUnlockResult.Unlocked))
        assertTrue(attempts.finish(attempt, UnlockMethod.CREDENTIAL, EuroUnlockResult.Unlocked))
        assertEquals(EuroUnlockResult.Unlocked, attempts.await(attempt))
        // Releasing the attempt lets the next begin succeed.
        attempts.release(attempt)
        val cancelled = checkNotNull(attempts.begin(UnlockMethod.BIOMETRIC))
        // cancel ends the pending attempt: a later finish is refused and await returns Cancelled.
        attempts.cancel()
        assertFalse(attempts.finish(cancelled, UnlockMethod.BIOMETRIC, EuroUnlockResult.Unlocked))
        assertEquals(EuroUnlockResult.Cancelled, attempts.await(cancelled))
    }

    @Test
    fun scanFindsTheSheetEdgesAndNothingOnAnEmptyFrame() {
        // A synthetic frame with brightness 230 inside x 0.2 to 0.8 and y 0.15 to 0.85 (normalized
        // coordinates) and 40 elsewhere. Corners sorted per axis must lie within 0.05 of those
        // bounds.
        val quad = checkNotNull(detectPaperQuad { x, y -> if (x in 0.2f..0.8f && y in 0.15f..0.85f) 230 else 40 })
        val xs = quad.corners.map { it.x }.sorted()
        val ys = quad.corners.map { it.y }.sorted()
        assertEquals(0.2f, xs.first(), 0.05f); assertEquals(0.8f, xs.last(), 0.05f)
        assertEquals(0.15f, ys.first(), 0.05f); assertEquals(0.85f, ys.last(), 0.05f)
        // A uniform frame has no edges, so no quad is found.
        assertNull(detectPaperQuad { _, _ -> 40 })
    }

    @Test
    fun removedAccountLosesOnlyItsOwnPapers() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Creates the kind's directory for the account and puts one file in it.
        fun dir(account: String, kind: String) =
            File(context.noBackupFilesDir, "papers_private/$kind/${accidentArchiveScope(account)}").apply { mkdirs(); resolve("x").writeText("x") }
        // All three kinds exist for the removed account, while only an accident directory exists
        // for the other account.
        val gone = listOf("accidents", "stories", "reminders").map { dir("removed", it) }
        val kept = dir("other", "accidents")
        erasePapersAccount(context, "removed")
        assertTrue(gone.none(File::exists))
        assertTrue(kept.resolve("x").exists())
    }
}
