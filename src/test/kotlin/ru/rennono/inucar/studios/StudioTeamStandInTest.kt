package ru.rennono.inucar.studios

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Account
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.AuthSessionResponse
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.data.SessionStore
import ru.rennono.inucar.data.StudioMemberOrderStatus
import ru.rennono.inucar.data.StudioMemberRole
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.feature.studiowork.team.StudioStaffPatch
import ru.rennono.inucar.feature.studiowork.team.StudioTeamApi
import ru.rennono.inucar.feature.studiowork.team.StudioTeamRole
import ru.rennono.inucar.feature.studiowork.team.teamError
import ru.rennono.inucar.stubs.StandIn
import ru.rennono.inucar.stubs.StudioChatRoutes
import ru.rennono.inucar.stubs.StudioTeamRoutes
import ru.rennono.inucar.stubs.WalletRoutes
import ru.rennono.inucar.ui.shell.StudioMemberMode

/**
 * A Max studio on the server invites a member who joins and works in the member mode: the member
 * book comes from the owner's book, an order moves on, and issuing waits for payment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudioTeamStandInTest {
    /**
     * Holds the session preferences file, deleted after each test.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; stop cancels the whole
     * scope after every test.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Before fun start() { StandIn.start() }
    @After fun stop() = scope.cancel()

    /**
     * A fixed order id shared by the seeded order and its income operation, which ties the payment
     * to this order.
     */
    private val order = "6f1e2d3c-4b5a-4978-8a6b-5c4d3e2f1a00"

    private fun studio(owner: StandInAccount, tier: String) {
        // Replaces any earlier entry for this owner, so calling studio again switches the tier,
        // for example from standard to max.
        WalletRoutes.studios[owner.id] = Json.parseToJsonElement("""{"tier":"$tier","storage":"server"}""").jsonObject
        // Maps the fixed studio key to this owner.
        StudioChatRoutes.owners["l18kc0pjkkfw"] = owner.id
        // Seeds one order of 9000 ₽ (one line, quantity 1) and one income of 4000 ₽ linked to it
        // by orderID.
        StudioTeamRoutes.books[owner.id] = Json.parseToJsonElement(
            """{"orders":[{"id":"$order","number":7,"status":"inWork","lines":[{"id":"6f1e2d3c-4b5a-4978-8a6b-5c4d3e2f1a01","name":"Полировка","quantity":1,"priceRubles":9000}]}],
               "clients":[],"cars":[],"operations":[{"id":"6f1e2d3c-4b5a-4978-8a6b-5c4d3e2f1a02","kind":"income","amountRubles":4000,"orderID":"$order"}]}""",
        ).jsonObject
    }

    /** The owner adds a member; the invitation token comes from the stand-in's reply. */
    private fun invite(owner: StandInAccount, role: String): String {
        val reply: JsonObject = standInPost("https://studio-api.example/api/ios/v1/studio/team", """{"displayName":"Мастер Иван","role":"$role"}""", owner.token)
        // The token is the last path segment of the app link in the reply's invite object.
        return reply.getValue("invite").jsonObject.getValue("appLink").jsonPrimitive.content.substringAfterLast('/')
    }

    private suspend fun memberMode(member: StandInAccount): Pair<StudioMemberMode, SessionManager> {
        // A fresh DataStore file in the temporary folder, so no session carries over between
        // tests.
        val store = SessionStore(PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "session.preferences_pb") })
        // Refresh always throws and revoke does nothing, so the session depends only on the token
        // installed next.
        val sessions = SessionManager(store, refreshRemote = { error("offline") }, revokeRemote = {})
        // The access token is given 3600 seconds and the refresh token is 40 'r' characters; no
        // email is stored.
        sessions.install(AuthSessionResponse(member.token, 3_600, "r".repeat(40), Account(member.id)), email = null)
        return StudioMemberMode(ApplicationProvider.getApplicationContext(), scope, sessions, InUCarApi()) to sessions
    }

    @Test
    fun memberJoinsReadsTheBookAndAdvancesAnOrder() = runBlocking {
        val owner = standInAccount()
        studio(owner, "max")
        val admin = standInAccount()
        val joined = InUCarApi().joinStudio(admin.token, invite(owner, "admin"))
        assertEquals(StudioMemberRole.Admin, joined.role)
        assertEquals("MGK Detailing", joined.ownerStudioName)

        val (mode, sessions) = memberMode(admin)
        // install must leave the session Active; the cast fails otherwise.
        val handle = (sessions.state.value as SessionState.Active).handle
        mode.attach(handle, offline = false)
        // Waits up to 10 seconds for the first state that has a book and is no longer loading.
        val loaded = withTimeout(10_000) { mode.state.first { it.book != null && !it.loading } }
        val book = checkNotNull(loaded.book)
        assertEquals(StudioMemberOrderStatus.InWork, book.sortedOrders.single().status)

        // advance takes the membership, the book and the single order; the wait below expects it
        // to reach Ready.
        mode.advance(checkNotNull(loaded.membership), book, book.sortedOrders.single())
        val moved = withTimeout(10_000) {
            mode.state.first { it.book?.sortedOrders?.single()?.status == StudioMemberOrderStatus.Ready && !it.loading }
        }
        // 9000 ₽ with 4000 paid: the order can't be issued yet, so no next step is offered.
        val ready = checkNotNull(moved.book)
        // 9000 total minus the 4000 income gives 5000 remaining.
        assertEquals(5000L, ready.remainingRubles(ready.sortedOrders.single()))
        assertNull(ready.sortedOrders.single().status.next(ready.role, ready.remainingRubles(ready.sortedOrders.single())))
    }

    @Test
    fun teamNeedsMaxAndPatchesRoles() = runBlocking {
        val owner = standInAccount()
        studio(owner, "standard")
        // The team API gets the owner's token from a lambda.
        val team = StudioTeamApi(StudioHttp({ owner.token }))
        val refused = assertThrows(StudioHttpError::class.java) { runBlocking { team.members() } }
        // A standard-tier studio is refused, and teamError maps that refusal to the max-storage
        // message.
        assertEquals(R.string.swb_team_max_storage, teamError(refused))

        // Seeding again as max replaces the standard entry, so the same owner now has a team.
        studio(owner, "max")
        invite(owner, "master")
        // The invited master is listed as the only member, though nobody has joined with the
        // invite.
        val member = team.members().single()
        // Changes the role to manager and leaves the staff link Unchanged; the reply carries no
        // staff id.
        val changed = team.patch(member.id, StudioTeamRole.manager, StudioStaffPatch.Unchanged)
        assertEquals(StudioTeamRole.manager, changed.role)
        assertNull(changed.staffId)
        // An invite of 43 'x' characters, used by a brand-new account, is refused with
        // invite_invalid.
        val unknown = assertThrows(ApiFailure::class.java) { runBlocking { InUCarApi().joinStudio(standInAccount().token, "x".repeat(43)) } }
        assertEquals("invite_invalid", unknown.details?.error)
    }
}
