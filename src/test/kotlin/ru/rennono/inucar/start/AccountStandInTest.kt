/*
 * Exercises the account layer without the UI: email and Telegram sign-in, restore after a restart,
 * wrong codes, account deletion, record sync and logout, all against the StandIn backend. Every
 * SessionManager here shares one SessionStore, backed by a DataStore file in a temporary folder.
 * Building a new manager therefore stands in for a process restart over the same stored session.
 * Authorised calls go through SessionManager.request, so a token refresh and the offline mark are
 * handled the way the app handles them.
 */
package ru.rennono.inucar.start

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.sync.AccountSyncEngine
import ru.rennono.inucar.data.sync.SyncRecord
import ru.rennono.inucar.data.sync.SyncTransport
import ru.rennono.inucar.stubs.StandIn

/**
 * Email sign-in, restore, sync and logout against the stand-in, through the session manager and API
 * as AccountWiring puts them together (SessionManager(store, api::refresh, api::logout)). The same
 * jobs from MainActivity come in with the hub.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountStandInTest {
    /**
     * A per-test folder, so the session file and the record folders never carry over between
     * tests.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * SupervisorJob keeps one failing DataStore job from cancelling the others. The whole scope is
     * cancelled after each test.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val api = InUCarApi()
    /**
     * Lazy because the folder's root exists only once the rule has run, which is after field
     * initialisation.
     */
    private val store by lazy {
        SessionStore(PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "inucar_session.preferences_pb") })
    }

    @Before fun start() { StandIn.start() }

    @After fun stop() = scope.cancel()

    /**
     * Each call builds a new manager over the same store, which is how a restart is modelled.
     */
    private fun sessions() = SessionManager(store, api::refresh, api::logout)

    private fun email() = "driver-${UUID.randomUUID().toString().take(8)}@mail.example"

    /**
     * Takes the newest matching log line, so a resent code wins. The code is the line's last 6
     * characters, and last() throws if no line matches.
     */
    private fun loggedCode(email: String, purpose: String = "login"): String =
        StandIn.log.readLines().last { "email code for $email ($purpose):" in it }.takeLast(6)

    /**
     * The cast fails the test if install did not leave the manager Active.
     */
    private suspend fun signIn(sessions: SessionManager, email: String): SessionHandle {
        api.startEmail(email, "ru")
        sessions.install(api.verifyEmail(email, loggedCode(email)), email)
        return (sessions.state.value as SessionState.Active).handle
    }

    @Test
    fun emailCodeSignsInAndTheSessionIsRestoredAfterARestart() = runBlocking {
        val email = email()
        val first = signIn(sessions(), email)

        val restarted = sessions()
        restarted.restore(store::resetUnreadable)
        val restored = restarted.state.value as SessionState.Active
        assertEquals(first.accountId, restored.handle.accountId)
        // Right after restore the session is only known locally, so it is marked offline until the
        // server confirms it.
        assertTrue(restored.offlineLocal)
        // The first call refreshes the stored session at the stand-in and clears the offline mark.
        restarted.request(restored.handle) { api.wallet(it) }
        assertFalse((restarted.state.value as SessionState.Active).offlineLocal)
    }

    @Test
    fun wrongCodeIsRefusedWithTheAttemptsLeftAndKeepsNoSession() = runBlocking {
        val email = email()
        api.startEmail(email, "ru")
        val wrong = if (loggedCode(email) == "000000") "111111" else "000000"
        // If the wrong code were accepted, the cast of null would throw and fail the test here.
        val refused = runCatching { api.verifyEmail(email, wrong) }.exceptionOrNull() as ApiFailure
        assertEquals(401, refused.status)
        assertEquals(4, refused.details?.attemptsLeft)
        // A refused code must not be read as a rejected session, otherwise the caller would drop a
        // session it never had.
        assertFalse(refused.rejectsSession)
        // Still null, because nothing was installed.
        assertNull(store.read())
    }

    @Test
    fun telegramChallengeSignsInOnceTheBotLinkIsOpened() = runBlocking {
        val challenge = api.createTelegramChallenge()
        // Polling returns null while the challenge is unconfirmed.
        assertNull(api.pollTelegram(challenge))
        // The person opens the bot link; the stand-in's bot confirms the challenge.
        OkHttpClient().newCall(Request.Builder().url(challenge.botUrl).build()).execute().use { assertEquals(200, it.code) }
        val sessions = sessions()
        // A Telegram sign-in has no email, so null is passed.
        sessions.install(api.pollTelegram(challenge)!!, null)
        assertEquals("telegram", store.read()!!.provider)
        assertTrue(sessions.state.value is SessionState.Active)
    }

    @Test
    fun accountIsDeletedWithTheEmailCode() = runBlocking {
        val email = email()
        val sessions = sessions()
        val handle = signIn(sessions, email)
        // Requesting a code with the session's token sends one for the account_deletion purpose,
        // which the next line reads from the log.
        sessions.request(handle) { api.startEmail(email, "ru", it) }
        sessions.request(handle) { api.confirmEmailDeletion(it, email, loggedCode(email, "account_deletion")) }
        // The token is taken before deletion so it can be tried against the server afterwards.
        val token = sessions.token(handle)
        assertTrue(sessions.finishAccountDeletion(handle))
        assertNull(store.read())
        val refused = runCatching { api.wallet(token) }.exceptionOrNull()
        assertTrue("the deleted account's session: $refused", refused is ApiFailure && refused.status == 401)
    }

    @Test
    fun recordsGoUpAndComeDown() = runBlocking {
        val sessions = sessions()
        val handle = signIn(sessions, email())
        // Routes every sync call through sessions.request, so each one gets a current token for
        // this account.
        val transport = object : SyncTransport {
            override val accountId = handle.accountId
            override suspend fun page(since: String) = sessions.request(handle) { api.syncPage(it, since) }
            override suspend fun put(record: SyncRecord) = sessions.request(handle) { api.putRecord(it, record) }
            override suspend fun upload(sha: String, data: ByteArray) = sessions.request(handle) { api.putBlob(it, sha, data) }
            override suspend fun download(sha: String) = sessions.request(handle) { api.getBlob(it, sha) }
        }
        val car = JsonObject(mapOf("brand" to JsonPrimitive("Лада")))
        // Each device keeps its records in its own folder under the same account id.
        val phone = LocalRecords(folder.newFolder("phone"), handle.accountId)
        val mine = phone.newId()
        phone.upsert("vehicle", mine, car)
        AccountSyncEngine(phone).sync(transport)
        // The record is no longer pending once the sync has sent it up.
        assertFalse(phone.snapshot().entries.getValue("vehicle/$mine").pending)

        val tablet = LocalRecords(folder.newFolder("tablet"), handle.accountId)
        // The tablet starts empty, so it can only get the car by downloading it.
        AccountSyncEngine(tablet).sync(transport)
        assertEquals(car, tablet.get("vehicle", mine)?.payload)
    }

    @Test
    fun logoutClearsTheStoreAndRevokesTheSessionAtTheServer() = runBlocking {
        val sessions = sessions()
        signIn(sessions, email())
        // The refresh token is read before sign-out, which clears it from the store.
        val refreshToken = store.read()!!.refreshToken
        sessions.signOut()
        assertTrue(sessions.state.value !is SessionState.Active)
        assertNull(store.read())
        // The server must refuse the old refresh token, showing that the session was revoked
        // remotely and not only cleared from the store.
        val refused = runCatching { api.refresh(refreshToken) }.exceptionOrNull()
        assertTrue("refresh after logout: $refused", refused is ApiFailure && refused.status == 401)
    }
}
