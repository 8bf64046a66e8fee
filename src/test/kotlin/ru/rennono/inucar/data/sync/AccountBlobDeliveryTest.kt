/*
 * Checks `deliverAccountBlob` against a real `LocalRecords` blob store and a real
 * `SessionManager`. A blob put by the signed-in owner reaches the send callback together with the
 * installed access token and its exact bytes. Work queued for another account yields
 * `Unavailable`, and the owner's work naming a digest that was never put yields `Missing`; in
 * neither case is anything sent. `signedIn` keeps the session in a DataStore file under the
 * temporary folder, so the `scope` behind it is cancelled after each test.
 */
package ru.rennono.inucar.data.sync

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.Account
import ru.rennono.inucar.data.AuthSessionResponse
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.data.local.LocalRecords

/** Queued attachment uploads go out only under the session of the account that queued them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountBlobDeliveryTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * `SupervisorJob` keeps one failed DataStore child from cancelling the scope. IO suits the
     * file writes the store makes.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val owner = "0b5c52ad-97a4-4d3e-8f3e-1f6c3a0c2d11"
    /**
     * Each simulated upload lands here as (token, digest, bytes), in call order, so tests can
     * assert on what would have gone out.
     */
    private val sent = mutableListOf<Triple<String, String, ByteArray>>()

    @After fun close() = scope.cancel()

    private suspend fun signedIn(): SessionManager {
        val store = SessionStore(PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "session.preferences_pb") })
        // A refresh always throws, so a passing test shows delivery used the installed token as it
        // stands rather than a refreshed one.
        return SessionManager(store, refreshRemote = { error("offline") }, revokeRemote = {}).apply {
            install(AuthSessionResponse("a".repeat(40), 3_600, "r".repeat(40), Account(owner)), email = null)
        }
    }

    /**
     * The trailing lambda takes the place of the network upload and only records its arguments.
     */
    private suspend fun deliver(work: AccountBlobWork, local: LocalRecords, sessions: SessionManager) =
        deliverAccountBlob(work, local, sessions) { token, digest, bytes -> sent += Triple(token, digest, bytes) }

    @Test
    fun ownersBlobIsSentWithItsSession() = runBlocking {
        val local = LocalRecords(folder.root, owner)
        val photo = "car photo".toByteArray()
        // `put` returns the digest that `AccountBlobWork` refers to; here it names a blob that
        // does exist.
        val sha = local.blobs.put(photo)

        assertEquals(AccountBlobDelivery.Uploaded, deliver(AccountBlobWork(owner, sha), local, signedIn()))
        assertEquals("a".repeat(40), sent.single().first)
        assertArrayEquals(photo, sent.single().third)
    }

    @Test
    fun anotherAccountsWorkAndAMissingBlobSendNothing() = runBlocking {
        val sessions = signedIn()
        val local = LocalRecords(folder.root, owner)
        val sha = local.blobs.put("car photo".toByteArray())
        val other = "7c6d1e20-3f4a-4b5c-8d9e-0a1b2c3d4e5f"

        // The other account gets its own `LocalRecords` but no session, because only `owner` was
        // installed.
        assertEquals(AccountBlobDelivery.Unavailable, deliver(AccountBlobWork(other, sha), LocalRecords(folder.root, other), sessions))
        assertEquals(AccountBlobDelivery.Missing, deliver(AccountBlobWork(owner, "0".repeat(64)), local, sessions))
        // An empty list proves that neither `Unavailable` nor `Missing` reached the send callback.
        assertTrue(sent.isEmpty())
    }
}
