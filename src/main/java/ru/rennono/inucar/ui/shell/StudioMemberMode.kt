/*
 * Keeps the Studio member hub state for whichever session is attached. attach swaps sessions,
 * seeds the state from a cached membership, and starts a refresh. refresh, advance and
 * refreshAfterChatBooking all run under one mutex, so membership, join and book loads never
 * interleave. refresh either joins a queued invitation or re-reads the membership from the server,
 * then loads the book. After each await, results are dropped unless handle still equals the
 * account the work started with. setMembership is the single writer of the cache and the
 * membership fields.
 */
package ru.rennono.inucar.ui.shell

import android.content.Context
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.rennono.inucar.R
import ru.rennono.inucar.data.CachedStudioMembership
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.StudioMemberBook
import ru.rennono.inucar.data.StudioMemberOrder
import ru.rennono.inucar.data.StudioMembership
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.feature.studiowork.clientorder.StudioLinkInbox
import ru.rennono.inucar.feature.studiowork.clientorder.StudioLinkParser
import ru.rennono.inucar.feature.studiowork.team.studioUuid

/** Session-scoped state for the Studio member hub. */
internal class StudioMemberMode(
    context: Context,
    private val scope: CoroutineScope,
    private val sessions: SessionManager,
    private val api: InUCarApi,
) {
    /**
     * Holds the membership as JSON under CACHE, tagged with its account id, so it can be shown
     * offline.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val mutableState = MutableStateFlow(StudioMemberState())
    val state: StateFlow<StudioMemberState> = mutableState.asStateFlow()
    val links = StudioLinkInbox()

    /**
     * Shared by runRequest jobs and refreshAfterChatBooking, so a chat-booking reload waits for
     * any running refresh or advance to finish.
     */
    private val bookRequests = Mutex()

    /**
     * True from open until the join attempt in refresh finishes, whether the token is still queued
     * or already being joined.
     */
    val hasInvitation: Boolean get() = pendingInvitation != null || joiningInvitation != null

    private var handle: SessionHandle? = null
    private var request: Job? = null
    private var joiningInvitation: String? = null
    private var pendingInvitation: String? = null
    /**
     * Set by close. While set, setMembership keeps visible false. attach, open and a join that
     * returns joined clear it.
     */
    private var dismissed = false

    fun attach(next: SessionHandle?, offline: Boolean) {
        // Re-attaching the same session is a no-op, so the current state and any running request
        // survive.
        if (handle == next) return
        val previous = handle
        handle = next
        // The cancelled job's finally skips cleanup because handle no longer matches its account,
        // so request is cleared here.
        request?.cancel()
        request = null
        joiningInvitation = null
        dismissed = false
        // Only a switch away from an existing session drops the queued invitation and cache. Going
        // from guest (null) to signed in keeps an invitation opened as a guest, so refresh joins
        // it.
        if (previous != null) {
            pendingInvitation = null
            preferences.edit().remove(CACHE).apply()
        }
        val cached = next?.let { readCache()?.forAccount(it.accountId) }
        // A cached membership is shown immediately only when offline. Online, visibility waits for
        // setMembership after the server answers.
        mutableState.value = StudioMemberState(membership = cached, visible = offline && cached != null)
        if (next != null) refresh()
    }

    /** Whether [account] is the currently attached session. */
    fun isAttached(account: SessionHandle?): Boolean = handle == account

    /** Queues a validated invitation token; guests are asked to sign in first. */
    fun open(invitation: String) {
        // Ignores malformed tokens and tokens already queued or being joined, so repeated link
        // deliveries start one join.
        if (!StudioLinkParser.isInviteToken(invitation) || invitation == joiningInvitation || invitation == pendingInvitation) return
        pendingInvitation = invitation
        dismissed = false
        mutableState.update { current ->
            current.copy(
                notice = if (handle == null) R.string.profil_member_sign_in else null,
                joined = null,
            )
        }
        // For a guest runRequest returns at once and the token waits for attach. If a request is
        // running, its finally calls refresh again because pendingInvitation is set.
        refresh()
    }

    fun close() {
        dismissed = true
        // Hides the hub but keeps membership and confirmed, so reopening needs no server round
        // trip.
        mutableState.update { it.copy(visible = false, book = null, error = null, remainingRubles = null) }
    }

    fun dismissNotice() = mutableState.update { it.copy(notice = null, joined = null) }

    fun cancelGuestInvitation() {
        // Signed-in users have their token consumed by refresh, so only a guest's queued token is
        // dropped here.
        if (handle != null) return
        pendingInvitation = null
        dismissNotice()
    }

    fun refresh() = runRequest { account ->
        mutableState.update { it.copy(loading = true) }
        // A queued invitation takes priority over the plain membership check. Each run handles one
        // or the other, then loads the book.
        val invitation = pendingInvitation
        if (invitation != null) {
            pendingInvitation = null
            // The invitation stays in the joining slot until the join attempt finishes.
            joiningInvitation = invitation
            mutableState.update { it.copy(joining = true, notice = null, joined = null) }
            try {
                join(account, invitation)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                mutableState.update { it.copy(notice = failure.memberMessage()) }
            } finally {
                // If the session changed, attach has already reset these fields for the new
                // session.
                if (handle == account) {
                    joiningInvitation = null
                    mutableState.update { it.copy(joining = false) }
                }
            }
        } else {
            // Captured before the request so that a known membership followed by a null answer
            // counts as revoked, not as "never a member".
            val priorMembership = mutableState.value.membership
            try {
                sessions.request(account, api::studioMembership).let { server ->
                    if (priorMembership != null && server == null) {
                        revoke(account, R.string.profil_member_revoked)
                    } else {
                        setMembership(account, server)
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                // Other failures leave the current membership in place and reshow the hub unless
                // the user dismissed it.
                if (failure.revokesStudioMembership()) {
                    revoke(account, failure.memberMessage())
                } else if (mutableState.value.membership != null && !dismissed) {
                    mutableState.update { it.copy(visible = true) }
                }
            }
        }
        // Returns early unless the hub is visible and the membership confirmed, so after a revoke
        // or a dismissal no book is fetched.
        loadBook(account)
    }

    /** Reloads membership and book after a chat booking while [account] stays attached and current. */
    suspend fun refreshAfterChatBooking(
        account: SessionHandle,
        membershipId: String,
        isCurrent: () -> Boolean,
    ): Boolean = bookRequests.withLock {
        // All three must hold: same session, session lifetime still active, and the caller's own
        // check.
        fun stillAttached(): Boolean = handle == account && account.lifetime.isActive && isCurrent()
        try {
            applyStudioMemberBookingBook(
                state = mutableState,
                membershipId = membershipId,
                isCurrent = ::stillAttached,
                loadMembership = { sessions.request(account, api::studioMembership) },
                loadBook = { sessions.request(account, api::studioMemberBook) },
            ) { loadedMembership ->
                if (loadedMembership == null) {
                    revoke(account, R.string.profil_member_revoked)
                } else {
                    setMembership(account, loadedMembership)
                    // This launches a separate job that waits for the mutex held here, so it runs
                    // after this reload returns.
                    refresh()
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            // Any failure reports false; a revoke is only applied while the session is still
            // current.
            if (stillAttached() && failure.revokesStudioMembership()) revoke(account, failure.memberMessage())
            false
        }
    }

    /** Advances the order chosen by [memberAdvanceCandidate], then reloads the book. */
    fun advance(member: StudioMembership, rendered: StudioMemberBook, order: StudioMemberOrder) = runRequest { account ->
        val candidate = memberAdvanceCandidate(mutableState.value, member, rendered, order) ?: return@runRequest
        mutableState.update { it.copy(loading = true, error = null, remainingRubles = null) }
        var remaining: Long? = null
        // Success yields a null hint. A failure's message becomes the hint, which loadBook shows
        // as the error while still reloading the book.
        val hint = try { sessions.request(account) { api.advanceStudioOrder(it, candidate.id, candidate.status, LocalDate.now()) }; null }
            catch (cancellation: CancellationException) { throw cancellation }
            catch (failure: Exception) {
                failure.memberMessage().also {
                    if (failure.revokesStudioMembership()) {
                        // A revoking failure clears the membership and skips the book reload
                        // entirely.
                        revoke(account, it); return@runRequest
                    }
                    // Payment-related failures can carry the remaining amount, which loadBook
                    // stores in remainingRubles.
                    remaining = memberPaymentRemaining(failure)
                }
            }
        loadBook(account, hint = hint, remaining = remaining)
    }

    private suspend fun join(account: SessionHandle, invitation: String) {
        // The membership query lets resolveStudioJoin reconcile the join result.
        val outcome = resolveStudioJoin(
            membership = { sessions.request(account, api::studioMembership) },
            join = { sessions.request(account) { api.joinStudio(it, invitation) } },
        )
        // A session switch during the join discards the outcome.
        if (handle != account) return
        if (outcome.joined != null) {
            dismissed = false
        }
        // Without a reconciled membership, the book is cleared and confirmed is set to false,
        // which makes loadBook return early.
        if (outcome.reconciled) {
            setMembership(account, outcome.membership)
        } else {
            mutableState.update { it.copy(book = null, confirmed = false) }
        }
        mutableState.update {
            it.copy(
                notice = outcome.error?.memberMessage(),
                joined = outcome.joined,
            )
        }
    }

    /**
     * Calls made while a job is active are dropped, not queued. The job starts lazily, so request
     * is assigned before the body can run and its finally resets the right field.
     */
    private fun runRequest(action: suspend (SessionHandle) -> Unit) {
        val account = handle ?: return
        if (request?.isActive == true) return
        scope.launch(start = CoroutineStart.LAZY) {
            try {
                bookRequests.withLock { action(account) }
            } finally {
                if (handle == account) {
                    request = null
                    mutableState.update { it.copy(loading = false) }
                    // Picks up an invitation opened while this job held the slot.
                    if (pendingInvitation != null) refresh()
                }
            }
        }
            .also { request = it }
            .start()
    }

    private suspend fun loadBook(account: SessionHandle, hint: Int? = null, remaining: Long? = null) {
        // Precondition for every caller: book loads happen only for a visible, server-confirmed
        // membership.
        if (!mutableState.value.visible || !mutableState.value.confirmed) return
        mutableState.update { it.copy(loading = true, error = hint, remainingRubles = remaining) }
        try {
            // reconcile clears the book, refetches the membership and applies it, returning it
            // only while the same session is attached and the hub is visible.
            val loaded = loadMatchingStudioMemberBook(
                member = mutableState.value.membership,
                load = { sessions.request(account, api::studioMemberBook) },
                reconcile = {
                    mutableState.update { current -> current.copy(book = null, confirmed = false) }
                    sessions.request(account, api::studioMembership).also { loadedMembership ->
                        if (loadedMembership == null) revoke(account, R.string.profil_member_revoked)
                        else setMembership(account, loadedMembership)
                    }
                        ?.takeIf { handle == account && mutableState.value.visible }
                },
            )
            if (handle != account) return
            // The book is accepted only if its role matches the current membership. Otherwise the
            // book is dropped with the hint, or a network error by default, and confirmed is set
            // to false.
            mutableState.update { current ->
                if (current.visible && current.membership?.role == loaded?.role) current.copy(book = loaded)
                else if (current.visible) current.copy(book = null, error = hint ?: R.string.profil_member_network, confirmed = false)
                else current
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            // Revoking failures clear the membership. Others keep the book and show the hint, else
            // the failure's message.
            if (failure.revokesStudioMembership()) return revoke(account, failure.memberMessage())
            mutableState.update { it.copy(error = hint ?: failure.memberMessage()) }
        }
    }

    private fun setMembership(account: SessionHandle, membership: StudioMembership?) {
        if (handle != account) return
        // The id is normalised through studioUuid before caching, so the comparisons below use the
        // same form.
        val server = membership?.copy(membershipId = studioUuid(membership.membershipId))
        preferences.edit()
            .also { edit ->
                if (server == null) edit.remove(CACHE)
                else edit.putString(CACHE, apiJson.encodeToString(CachedStudioMembership.serializer(), CachedStudioMembership(account.accountId, server)))
            }
            .apply()
        mutableState.update {
            it.copy(
                membership = server,
                visible = server != null && !dismissed,
                book = it.book.takeIf { _ -> server != null && server.role == it.membership?.role && server.membershipId == it.membership?.membershipId },
                confirmed = true,
            )
        }
    }

    /** Clears the membership and shows [message] as the reason. */
    private fun revoke(account: SessionHandle, message: Int) {
        setMembership(account, null)
        mutableState.update { it.copy(error = null, remainingRubles = null, notice = message, joined = null) }
    }

    private fun readCache(): CachedStudioMembership? = try {
        preferences.getString(CACHE, null)?.let { apiJson.decodeFromString(CachedStudioMembership.serializer(), it) }
    } catch (e: IllegalArgumentException) {
        null
    }

    private companion object {
        const val PREFERENCES = "inucar_studio_member"
        const val CACHE = "membership"
    }
}
