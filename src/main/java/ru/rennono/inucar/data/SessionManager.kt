/*
 * Keeps one signed-in session and publishes it as a StateFlow, persisting it through
 * SessionPersistence and renewing access tokens through refreshRemote. A single mutex orders every
 * state change and every read or write of a SessionHandle's fields, while network calls run
 * outside it. Operations that take a handle throw SessionExpired once that handle is no longer the
 * Active one or its lifetime has ended. Each clear writes a marker before wiping storage, so
 * restore can finish a clear that was interrupted. restore must move the state out of Restoring
 * before other calls can see an Active session.
 */
package ru.rennono.inucar.data

import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionManager(
    private val persistence: SessionPersistence,
    private val refreshRemote: suspend (String) -> AuthSessionResponse,
    private val revokeRemote: suspend (String) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Guards mutableState, deletionAwaitingMarker and the handle fields stored, access,
     * uncommitted and refresh. Mutex is not reentrant, so code holding it must never call a method
     * that locks again.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow<SessionState>(SessionState.Restoring)
    val state: StateFlow<SessionState> = mutableState.asStateFlow()
    /**
     * Set by finishAccountDeletion and consumed by clearSessionLocked, which then writes a
     * deletion marker instead of a clear marker. If it is still set when restore runs, restore
     * resumes that clear as a sign-out.
     */
    private var deletionAwaitingMarker: String? = null

    /**
     * Does nothing unless the state is Restoring or Locked. A restored session starts with
     * offlineLocal set because the server has not yet been contacted.
     */
    suspend fun restore(resetUnreadable: suspend () -> Unit): Unit = mutex.withLock {
        val current = state.value
        if (current != SessionState.Restoring && current !is SessionState.Locked) return
        mutableState.value = SessionState.Restoring
        try {
            try {
                persistence.pendingSignedOutData().forEach { accountId ->
                    retrySignedOutData(accountId)
                }
                val deletion = deletionAwaitingMarker
                // Precedence runs from a pending deletion, to the reason carried by Locked, to a
                // clear marker found in persistence.
                val interruptedClear =
                    if (deletion != null) SessionClearReason.SignedOut
                    else (current as? SessionState.Locked)?.clearReason ?: persistence.pendingClear()
                if (interruptedClear != null) {
                    clearSessionLocked(interruptedClear)
                } else {
                    val stored = persistence.read()
                    mutableState.value =
                        if (stored == null) SessionState.SignedOut()
                        else state(SessionHandle(stored), offlineLocal = true)
                }
            } catch (_: SessionUnreadable) {
                // An unreadable store is wiped by the caller and reported as an expired sign-out.
                // If the wipe also fails, the state becomes Locked.
                try {
                    resetUnreadable()
                    mutableState.value = SessionState.SignedOut(expired = true)
                } catch (_: SessionStorageFailure) {
                    mutableState.value = SessionState.Locked()
                }
            } catch (_: SessionStorageFailure) {
                mutableState.value = SessionState.Locked()
            }
        } finally {
            // Any other exception, including cancellation, would otherwise leave Restoring. The
            // previous Locked value is restored with its clear reason kept, so restore can be
            // called again.
            if (state.value == SessionState.Restoring) {
                mutableState.value = current as? SessionState.Locked ?: SessionState.Locked()
            }
        }
    }

    suspend fun install(response: AuthSessionResponse, email: String?) = mutex.withLock {
        val locked = state.value as? SessionState.Locked
        // A clear that is still owed must finish first; otherwise the new session would be written
        // over a half-cleared one.
        if (locked?.clearReason != null) throw SessionStorageFailure()
        if (persistence.pendingClear() != null) throw SessionStorageFailure()
        val stored = StoredSession(
            account = response.account,
            refreshToken = response.refreshToken,
            provider = response.provider,
            email = email,
        )
        // Saving, cancelling the old handle and publishing the new state run without cancellation,
        // so the persisted session always matches the published one.
        withContext(NonCancellable) {
            val pendingDataOwner = stored.account.id
            // Leftover signed-out data of the same account must be wiped before that account signs
            // in again.
            if (pendingDataOwner in persistence.pendingSignedOutData() && !retrySignedOutData(pendingDataOwner)) {
                throw SessionStorageFailure()
            }
            persistence.save(stored)
            (state.value as? SessionState.Active)?.handle?.lifetime?.cancel()
            mutableState.value = state(SessionHandle(stored, access(response)), offlineLocal = false)
        }
    }

    suspend fun token(handle: SessionHandle): String =
        whileActive(handle) { access(handle).token }

    /**
     * Passing the rejected token forces a rotation unless the cached token has already changed to
     * a different one.
     */
    suspend fun refreshAfter401(handle: SessionHandle, rejectedToken: String): String =
        whileActive(handle) { access(handle, rejectedAccess = null, rejectedToken = rejectedToken).token }

    /**
     * A request rejected by the server is retried once with a fresh token. A second rejection
     * expires the session only if that token is still current.
     */
    suspend fun <T> request(handle: SessionHandle, send: suspend (String) -> T): T = whileActive(handle) {
        try {
            val first = access(handle)
            requireCurrent(handle)
            val result = try {
                send(first.token)
            } catch (error: ApiFailure) {
                if (!error.rejectsSession) throw error
                val replacement = access(handle, rejectedAccess = first)
                requireCurrent(handle)
                try {
                    send(replacement.token)
                } catch (nestedError: ApiFailure) {
                    if (nestedError.rejectsSession) invalidate(handle, replacement)
                    throw nestedError
                }
            }
            // A successful round trip publishes the state again without offlineLocal, clearing any
            // earlier offline mark.
            mutex.withLock {
                requireCurrent(handle)
                mutableState.value = state(handle)
            }
            result
        } catch (error: ApiFailure) {
            // Server errors and rate limiting mark the session as offline, like network failures.
            if (error.status in 500..599 || error.status == 429) markOffline(handle)
            throw error
        } catch (error: IOException) {
            markOffline(handle)
            throw error
        }
    }

    /**
     * Marks the account of [handle] for deletion and clears its session.
     * Returns false when [handle] is no longer the active session.
     */
    suspend fun finishAccountDeletion(handle: SessionHandle): Boolean = mutex.withLock {
        // Compares handle identity, so a stale handle from an earlier session cannot delete the
        // current account.
        if ((state.value as? SessionState.Active)?.handle !== handle) return false
        deletionAwaitingMarker = handle.accountId
        clearSessionLocked(SessionClearReason.SignedOut, handle)
        true
    }

    suspend fun signOut() {
        // The state is read before locking so that a session installed in the meantime is not
        // signed out by mistake.
        val observed = state.value
        var remoteToken: String? = null
        mutex.withLock {
            val current = state.value
            val activeNow = current as? SessionState.Active
            if (observed is SessionState.Active && activeNow != null && activeNow.handle === observed.handle) {
                // A token that is uncommitted is the newest one the server issued, so it is
                // revoked ahead of the cached one.
                remoteToken = activeNow.handle.uncommitted?.second?.token ?: activeNow.handle.access?.token
                clearSessionLocked(SessionClearReason.SignedOut, activeNow.handle)
            } else if (current is SessionState.Locked && current.clearReason != null) {
                clearSessionLocked(current.clearReason)
            }
        }
        // Revocation runs after the lock is released, so a slow network call cannot block other
        // session operations.
        remoteToken?.let { token ->
            try {
                revokeRemote(token)
            } catch (_: IOException) {
                // Revocation is best effort; the local session is already cleared.
            } catch (_: ApiFailure) {
                // Revocation is best effort; the local session is already cleared.
            }
        }
    }

    fun dispose() {
        (state.value as? SessionState.Active)?.handle?.lifetime?.cancel()
    }

    /**
     * An uncommitted rotation is committed first. A cached token is reused unless it was rejected
     * or expires within the skew: for a token expiring at now + 20,000 ms, 20,000 is less than
     * 30,000, so it rotates. Concurrent callers share one refresh per handle.
     */
    private suspend fun access(
        handle: SessionHandle,
        rejectedAccess: Access? = null,
        rejectedToken: String? = null,
    ): Access {
        val existing = mutex.withLock {
            requireCurrent(handle)
            handle.uncommitted?.let { return commit(handle, it) }
            handle.access?.let {
                if (it !== rejectedAccess &&
                    it.token != rejectedToken &&
                    it.expiresAtMillis > clock() + AccessTokenRenewalSkewMillis
                ) return it
            }
            // The refresh is lazy, so it starts only when awaited after the lock is released,
            // because rotate takes the lock itself. Adding handle.lifetime to the context ends the
            // refresh when that session ends.
            handle.refresh?.takeIf { !it.isCompleted } ?: CoroutineScope(
                coroutineContext + handle.lifetime,
            ).async(start = CoroutineStart.LAZY) { rotate(handle) }.also { handle.refresh = it }
        }
        return existing.await()
    }

    /**
     * A 401 or 410 from the refresh call expires the session and throws SessionExpired. A 5xx or
     * 429 marks the session offline and rethrows.
     */
    private suspend fun rotate(handle: SessionHandle): Access {
        val storedSession = mutex.withLock {
            requireCurrent(handle)
            handle.stored
        }
        val response = try {
            refreshRemote(storedSession.refreshToken)
        } catch (error: ApiFailure) {
            when (error.status) {
                401, 410 -> {
                    mutex.withLock {
                        requireCurrent(handle)
                        expireLocked(handle)
                    }
                    throw SessionExpired()
                }
                in 500..599, 429 -> markOffline(handle)
            }
            throw error
        } catch (error: IOException) {
            markOffline(handle)
            throw error
        }
        // Stops before anything is persisted if the refresh was cancelled during the network call.
        coroutineContext.ensureActive()
        return mutex.withLock {
            requireCurrent(handle)
            // A response for a different account, with case ignored, ends the session rather than
            // switching accounts.
            if (!response.account.id.equals(handle.accountId, ignoreCase = true)) {
                expireLocked(handle)
                throw SessionExpired()
            }
            // Keeps the stored id casing and email, and keeps the previous display name and
            // provider when the response omits them.
            val updated = StoredSession(
                account = response.account.copy(
                    id = handle.accountId,
                    displayName = response.account.displayName ?: storedSession.account.displayName,
                ),
                refreshToken = response.refreshToken,
                provider = response.provider ?: storedSession.provider,
                email = storedSession.email,
            )
            // The pair is recorded before commit, so if saving fails the next access retries the
            // commit rather than rotating again with the old refresh token.
            val uncommitted = updated to access(response)
            handle.uncommitted = uncommitted
            commit(handle, uncommitted)
        }
    }

    private suspend fun commit(
        handle: SessionHandle,
        value: Pair<StoredSession, Access>,
    ): Access = withContext(NonCancellable) {
        // Persistence comes first; the handle fields change only after the save succeeds.
        persistence.save(value.first)
        handle.stored = value.first
        handle.access = value.second
        handle.uncommitted = null
        requireCurrent(handle)
        mutableState.value = state(handle)
        value.second
    }

    private suspend fun invalidate(handle: SessionHandle, rejected: Access) = mutex.withLock {
        requireCurrent(handle)
        // If another refresh already replaced the rejected token, the session is left alone.
        if (handle.access === rejected) expireLocked(handle)
    }

    private suspend fun expireLocked(handle: SessionHandle) {
        clearSessionLocked(SessionClearReason.Expired, handle)
    }

    /**
     * Steps run in order: publish Clearing, cancel the handle, write a marker, wipe signed-out
     * data, clear storage, then remove the marker. Any storage failure apart from writing the
     * clear marker leaves Locked(reason) for restore or signOut to retry.
     */
    private suspend fun clearSessionLocked(reason: SessionClearReason, handle: SessionHandle? = null) = withContext(NonCancellable) {
        mutableState.value = SessionState.Clearing
        handle?.lifetime?.cancel()
        try {
            val deletionAccountId = deletionAwaitingMarker
            if (deletionAccountId != null) {
                persistence.markForDeletion(deletionAccountId)
                deletionAwaitingMarker = null
            } else {
                try {
                    persistence.markForClear(reason)
                } catch (_: SessionStorageFailure) {
                    // The clear proceeds even when its marker cannot be written.
                }
            }
            // Only a plain sign-out marks and wipes the account's signed-out data; a deletion
            // skips this.
            if (reason == SessionClearReason.SignedOut && deletionAccountId == null) {
                // When no handle is given, as in a resumed clear, the account id comes from the
                // stored session if it is readable.
                val accountId = handle?.accountId ?: try {
                    persistence.read()?.account?.id
                } catch (_: SessionUnreadable) {
                    null
                }
                if (accountId != null) {
                    persistence.markSignedOutData(accountId)
                    retrySignedOutData(accountId)
                }
            }
            persistence.clear()
            persistence.clearMarker()
            mutableState.value = SessionState.SignedOut(expired = reason == SessionClearReason.Expired)
        } catch (_: SessionStorageFailure) {
            // A failed clear leaves the session locked with its reason.
            mutableState.value = SessionState.Locked(reason)
        }
    }

    /**
     * Returns true only when the data is wiped and its marker removed. Otherwise the marker stays,
     * and restore or install retries the wipe.
     */
    private suspend fun retrySignedOutData(owner: String): Boolean = try {
        if (!persistence.clearSignedOutData(owner)) false else {
            persistence.clearSignedOutDataMarker(owner)
            true
        }
    } catch (_: SessionStorageFailure) {
        false
    }

    private suspend fun markOffline(handle: SessionHandle) = mutex.withLock {
        requireCurrent(handle)
        mutableState.value = state(handle, offlineLocal = true)
    }

    /**
     * The block runs as a child that is cancelled when the handle's lifetime completes. Its result
     * is returned only if the handle is still current afterwards.
     */
    private suspend fun <T> whileActive(handle: SessionHandle, block: suspend () -> T): T = coroutineScope {
        requireCurrent(handle)
        val operation = async { block() }
        val registration = handle.lifetime.invokeOnCompletion { operation.cancel() }
        try {
            val result = operation.await()
            requireCurrent(handle)
            result
        } finally {
            // Removes the completion callback so it does not build up on the long-lived lifetime.
            registration.dispose()
        }
    }

    private fun requireCurrent(handle: SessionHandle) {
        val active = state.value as? SessionState.Active
        // Handle identity and an active lifetime are both required; a handle that was replaced or
        // cancelled fails either check.
        if (active?.handle !== handle || !handle.lifetime.isActive) throw SessionExpired()
    }

    private fun access(response: AuthSessionResponse): Access =
        Access(response.accessToken, clock() + response.expiresIn * 1_000L)

    private fun state(handle: SessionHandle, offlineLocal: Boolean = false): SessionState.Active =
        SessionState.Active(handle, handle.stored.account, handle.stored.provider, handle.stored.email, offlineLocal)

    private companion object {
        // A token is renewed 30 seconds before it expires, so it cannot expire while a request is
        // in flight.
        const val AccessTokenRenewalSkewMillis = 30_000L
    }
}
