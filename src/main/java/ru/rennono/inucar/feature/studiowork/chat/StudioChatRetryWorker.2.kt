/*
 * Delivers pending studio chat messages for one account's session and tells the caller whether to
 * retry. deliverStudioChat waits for the session to settle and checks that the active handle
 * belongs to the work's account. It then builds an authorization, HTTP client and store, and runs
 * a lazy attempt that flushes the store. The session lifetime cancels that attempt when it ends.
 * The session manager's state and the handle's lifetime are the shared state that every step
 * rechecks through current().
 */
package ru.rennono.inucar.feature.studiowork.chat

import android.content.Context
import androidx.work.WorkInfo
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import ru.rennono.inucar.data.InUCarApi
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.feature.studiowork.settings.StudioHttp
import ru.rennono.inucar.ui.wiring.AccountWiring

private const val AccountKey = "studio_chat_account"
private const val MembershipKey = "studio_chat_membership"
private const val SideKey = "studio_chat_side"
const val StudioChatRoleUnavailable = "studio_chat_role_unavailable_locally"

/**
 * One lazily created instance is the default account API for both studioChatSessionHttp and
 * deliverStudioChat.
 */
private val chatAccountApi by lazy { InUCarApi() }

// Work is needed unless a run is already waiting to start.
fun needsStudioChatWork(states: Iterable<WorkInfo.State>): Boolean =
    states.none { it == WorkInfo.State.ENQUEUED || it == WorkInfo.State.BLOCKED }

fun studioChatSessions(context: Context): SessionManager =
    AccountWiring.sessions(context) {
        // The block only throws, so any path that runs it ends in IllegalStateException instead of
        // producing a manager.
        error("Studio chat requires the application session")
    }

fun SessionManager.isStudioChatSession(handle: SessionHandle): Boolean =
    (state.value as? SessionState.Active)?.handle === handle && handle.lifetime.isActive

/**
 * Passes bound references, so each call from StudioHttp reaches the authorization's methods at
 * that moment.
 */
private fun studioChatHttp(authorization: StudioChatAuthorization): StudioHttp = StudioHttp(
    accessToken = authorization::token,
    refreshAfter401 = authorization::refreshAfter401,
    isCurrent = authorization::isCurrent,
)

fun studioChatSessionHttp(
    sessions: SessionManager,
    handle: SessionHandle,
    work: StudioChatWorkScope,
    isCurrent: () -> Boolean,
    hasAccessToken: suspend () -> Boolean = { true },
    onRoleUnavailable: () -> Unit = {},
): StudioHttp = studioChatHttp(
    StudioChatAuthorization(
        sessions,
        handle,
        work,
        hasAccessToken,
        isCurrent,
        chatAccountApi,
        onRoleUnavailable,
    ),
)

internal suspend fun deliverStudioChat(
    root: File,
    work: StudioChatWorkScope,
    sessions: SessionManager,
    accountApi: InUCarApi = chatAccountApi,
    createHttp: (StudioChatAuthorization) -> StudioHttp = ::studioChatHttp,
): StudioChatDelivery {
    // Wait until the session is neither restoring nor clearing.
    val active = sessions.state.first {
        it != SessionState.Restoring && it != SessionState.Clearing
    } as? SessionState.Active ?: return StudioChatDelivery.Finished
    val handle = active.handle.takeIf { it.accountId == work.accountId }
        ?: return StudioChatDelivery.Finished

    fun current() = sessions.isStudioChatSession(handle)

    return coroutineScope {
        // Starts lazily, so the end-of-session hook is registered before await begins the attempt.
        val attempt = async(start = CoroutineStart.LAZY) {
            try {
                // Set by the authorization callback when the role is reported unavailable.
                var roleUnavailable = false
                val authorization = StudioChatAuthorization(
                    sessions,
                    handle,
                    work,
                    { true },
                    ::current,
                    accountApi,
                ) { roleUnavailable = true }
                val store = StudioChatStore(
                    work.directory(root),
                    StudioChatApi(createHttp(authorization), work.side, work.membershipId),
                    ::current,
                )
                store.flush()
                // A retry cannot help once the session changed or the role is unavailable.
                if (!current() || roleUnavailable) return@async StudioChatDelivery.Finished
                // Reopens the store to see whether anything is still waiting after the flush.
                if (store.open().hasPendingDelivery()) StudioChatDelivery.Retry else StudioChatDelivery.Finished
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as Retry or Finished.
                throw e
            } catch (e: Exception) {
                // Other failures are retried only while the same session is still current.
                if (current()) StudioChatDelivery.Retry else StudioChatDelivery.Finished
            }
        }
        // Stop the attempt as soon as the session ends.
        val cancelOnEnd = handle.lifetime.invokeOnCompletion { attempt.cancel() }
        try {
            attempt.await()
        } catch (e: CancellationException) {
            // Rethrows if the caller itself was cancelled, so its cancellation propagates.
            currentCoroutineContext().ensureActive()
            // Cancellation while the session is still current did not come from its end, so it is
            // passed on.
            if (current()) throw e
            StudioChatDelivery.Finished
        } finally {
            // Removes the hook so the lifetime stops referring to the finished attempt.
            cancelOnEnd.dispose()
        }
    }
}
