/*
 * Drives SessionManager over a real Preferences DataStore in a temporary folder to check how
 * restore turns stored data into a session state. It covers a saved session, an older raw JSON
 * value under the "session" key, unreadable data, and a sign-out whose storage writes failed.
 * Remote refresh always throws and revoke does nothing, so each outcome depends on local storage
 * alone. Each test passes store::resetUnreadable to restore.
 */
package ru.rennono.inucar.data

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The data layer needs only the framework, not the app's Application.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionStoreTest {
    /**
     * TemporaryFolder gives each test a fresh directory, so no preferences file carries over
     * between tests.
     */
    @get:Rule val folder = TemporaryFolder()

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * lazy delays reading folder.root until a test runs, after the rule has created the folder;
     * TemporaryFolder.root throws before that.
     */
    private val dataStore: DataStore<Preferences> by lazy {
        PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "inucar_session.preferences_pb") }
    }
    private val account = "0b5c52ad-97a4-4d3e-8f3e-1f6c3a0c2d11"

    @After fun close() = scope.cancel()

    /**
     * Because refreshRemote always throws, a restored session can only come out as offline-local,
     * which the first test asserts.
     */
    private fun manager(store: SessionPersistence) = SessionManager(
        store,
        refreshRemote = { error("offline") },
        revokeRemote = {},
    )

    @Test
    fun storedSessionIsRestoredAsActive() = runBlocking {
        val store = SessionStore(dataStore)
        store.save(StoredSession(account = Account(account, "Ирина"), refreshToken = "r".repeat(40), provider = "email"))

        val sessions = manager(store)
        sessions.restore(store::resetUnreadable)

        val state = sessions.state.value as SessionState.Active
        assertEquals(account, state.handle.accountId)
        assertEquals("Ирина", state.profile.displayName)
        assertTrue(state.offlineLocal)
    }

    @Test
    fun legacySessionIsStillRestored() = runBlocking {
        // Writes the older format by hand: a raw JSON string holding only accountId and
        // refreshToken, with no provider or display name.
        dataStore.edit { it[stringPreferencesKey("session")] = """{"accountId":"$account","refreshToken":"${"r".repeat(40)}"}""" }
        val store = SessionStore(dataStore)

        val sessions = manager(store)
        sessions.restore(store::resetUnreadable)

        assertEquals(account, (sessions.state.value as SessionState.Active).handle.accountId)
    }

    @Test
    fun unreadableSessionIsResetToSignedOut() = runBlocking {
        // "{broken" is not valid JSON. restore must report SignedOut(expired = true), and
        // resetUnreadable must remove the entry so read returns null.
        dataStore.edit { it[stringPreferencesKey("session")] = "{broken" }
        val store = SessionStore(dataStore)

        val sessions = manager(store)
        sessions.restore(store::resetUnreadable)

        assertEquals(SessionState.SignedOut(expired = true), sessions.state.value)
        assertNull(store.read())
    }

    @Test
    fun aSignOutWhoseClearFailedIsFinishedByRestoreInsteadOfReactivated() = runBlocking {
        val store = SessionStore(dataStore)
        store.save(StoredSession(account = Account(account, "Ирина"), refreshToken = "r".repeat(40), provider = "email"))
        // While storageDown is true, markForClear and clear throw SessionStorageFailure; every
        // other call goes to store unchanged.
        var storageDown = true
        // Storage fails while signing out, so neither the clear marker nor the clear is written.
        val failing = object : SessionPersistence by store {
            override suspend fun markForClear(reason: SessionClearReason) { if (storageDown) throw SessionStorageFailure() else store.markForClear(reason) }
            override suspend fun clear() { if (storageDown) throw SessionStorageFailure() else store.clear() }
        }
        val sessions = manager(failing)
        sessions.restore(store::resetUnreadable)
        // With both writes failing, signOut ends in Locked(SignedOut), not Active, even though the
        // session is still on disk.
        sessions.signOut()
        assertEquals(SessionState.Locked(SessionClearReason.SignedOut), sessions.state.value)

        storageDown = false
        // A second restore with storage working completes the pending sign-out. The state becomes
        // plain SignedOut and the stored session is gone.
        sessions.restore(store::resetUnreadable)

        assertEquals(SessionState.SignedOut(), sessions.state.value)
        assertNull(store.read())
    }
}
