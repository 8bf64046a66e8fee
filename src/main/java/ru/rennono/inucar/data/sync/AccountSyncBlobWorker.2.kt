package ru.rennono.inucar.data.sync

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import ru.rennono.inucar.data.ApiFailure
import ru.rennono.inucar.data.SessionExpired
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.data.SessionManager
import ru.rennono.inucar.data.SessionState
import ru.rennono.inucar.data.SessionStorageFailure
import ru.rennono.inucar.data.local.LocalRecords

private const val OwnerKey = "owner"
private const val DigestKey = "digest"
private const val UploadedKey = "uploaded"

/**
 * Owner under which queued work stays valid. Restoring and a lock without a clear reason keep the
 * previous owner; clearing or signing out leaves none.
 */
internal fun blobWorkOwner(
    state: SessionState,
    previousOwner: String?,
): String? = when (state) {
    is SessionState.Active -> state.handle.accountId
    SessionState.Restoring -> previousOwner
    is SessionState.Locked -> previousOwner.takeIf { state.clearReason == null }
    SessionState.Clearing,
    is SessionState.SignedOut,
    -> null
}

/**
 * Uploads the blob described by [work] through the current session. The blob must belong to this
 * local root before a session is used; the authenticated handle is checked independently.
 */
suspend fun deliverAccountBlob(
    work: AccountBlobWork,
    local: LocalRecords,
    sessions: SessionManager,
    send: suspend (String, String, ByteArray) -> Unit,
): AccountBlobDelivery {
    // Cheap local exclusion before authentication.
    if (!work.matches(local.accountId)) return AccountBlobDelivery.Unavailable
    // Waits out Restoring so a session still being restored is not mistaken for no session.
    val state = sessions.state.first { it != SessionState.Restoring }
    // Secure storage is locked, not confirmed as belonging to another local root. Requeue instead of
    // translating an availability edge into permanent loss.
    if (state is SessionState.Locked && state.clearReason == null) return AccountBlobDelivery.Retry
    val handle = (state as? SessionState.Active)?.handle
        ?: return AccountBlobDelivery.Unavailable
    if (!work.matches(handle.accountId)) return AccountBlobDelivery.Unavailable

    try {
        if (!handle.isCurrent(sessions)) return retryForCurrentOwner(work, sessions)
        val digest = work.digest
        val content = local.blobs.read(digest) ?: return AccountBlobDelivery.Missing
        // The session can change while the blob is read, so it is checked again before sending.
        if (!handle.isCurrent(sessions)) return retryForCurrentOwner(work, sessions)
        sessions.request(handle) { token -> send(token, work.digest, content) }
        return if (handle.isCurrent(sessions)) {
            AccountBlobDelivery.Uploaded
        } else {
            // A logical success from stale authority is not evidence that this upload happened.
            retryForCurrentOwner(work, sessions)
        }
    } catch (cancelled: CancellationException) {
        // Rethrows if this coroutine itself was cancelled, so only a cancellation raised inside
        // the request reaches the check below.
        currentCoroutineContext().ensureActive()
        // Cancellation under a still-current session propagates; otherwise the work is requeued.
        return if (handle.isCurrent(sessions)) throw cancelled else retryForCurrentOwner(work, sessions)
    } catch (_: SessionExpired) {
        return retryForCurrentOwner(work, sessions)
    } catch (_: SessionStorageFailure) {
        return retryForCurrentOwner(work, sessions)
    } catch (_: IOException) {
        return retryForCurrentOwner(work, sessions)
    } catch (failure: ApiFailure) {
        // Statuses 500-599, 429 and 408 are treated as transient and retried.
        return if (handle.isCurrent(sessions) && failure.status !in 500..599 && failure.status != 429 && failure.status != 408) {
            // A permanent response from the current session is not retried.
            AccountBlobDelivery.Unavailable
        } else {
            retryForCurrentOwner(work, sessions)
        }
    }
}

private fun SessionHandle.isCurrent(sessions: SessionManager): Boolean {
    val state = sessions.state.value
    // Compared by identity, not account id: a newer session for the same account has a different
    // handle.
    return (state as? SessionState.Active)?.handle === this && lifetime.isActive
}

/**
 * Retry only while the work still belongs to the owner the current state implies; otherwise it is
 * dropped.
 */
private fun retryForCurrentOwner(
    work: AccountBlobWork,
    sessions: SessionManager,
): AccountBlobDelivery =
    if (work.matches(blobWorkOwner(sessions.state.value, work.owner))) {
        AccountBlobDelivery.Retry
    } else {
        AccountBlobDelivery.Unavailable
    }
