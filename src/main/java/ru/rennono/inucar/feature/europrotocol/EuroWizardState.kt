/*
 * Holds the Compose-observable state of a europrotocol draft wizard and hands disk writes to
 * background coroutines while the UI sees changes at once. Edits publish the draft immediately and
 * queue a save. Commit instead waits for a non-cancellable write and only then publishes. A
 * revision counter shared by every save path ensures only the newest save reports its outcome.
 * Capture and perform both refuse to start while working is set, and guest sessions can be closed,
 * which clears the draft and records the reason.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R as ruRes

class EuroWizardState(
    val store: EuroDraftStore,
    val isCurrent: () -> Boolean,
    private val isGuest: Boolean,
) {
    var draft by mutableStateOf<EuroDraft?>(null)
        private set
    var guest by mutableStateOf<StoredEuroGuest?>(null)
        private set
    var guestClosure by mutableStateOf<EuroGuestClosure?>(null)
        private set
    /**
     * String resource id of the last error shown to the user, or null.
     */
    var status by mutableStateOf<Int?>(null)
    var working by mutableStateOf(false)
    var saveFailed by mutableStateOf(false)
        private set
    var pdf by mutableStateOf<EuroGeneratedPdf?>(null)
    var evidence by mutableStateOf<ByteArray?>(null)

    // Bumped on every state change so that late results of older saves are ignored.
    private var revision = 0L

    fun initialize(draft: EuroDraft) {
        publishDraft(draft)
    }

    fun initialize(visit: StoredEuroGuest) {
        guest = visit
        publishDraft(visit.draft)
    }

    /**
     * Skipped while a capture or action runs, or when nothing changed. Publishing before the save
     * lets the UI update without waiting for disk.
     */
    fun edit(next: EuroDraft) {
        if (working || draft == next) return
        publishDraft(next)
        enqueueSave(next)
    }

    fun retrySave() {
        draft?.let(::enqueueSave)
    }

    fun saveCapture(kind: EuroPhotoKind, file: File, fallback: Long, locations: List<EuroGeoFix>) {
        val saved = draft
        // Refused captures still delete the temp file, so the caller never has to clean it up. At
        // most 24 photos are accepted.
        if (saved == null || working || saved.notice.photos.size >= 24) {
            file.delete()
            return
        }
        working = true
        status = null
        // Bumping the revision makes any save queued earlier drop its result when it finishes.
        revision += 1
        euroWriter.launch {
            // isCurrent is checked both before processing and before storing, so a wizard that
            // stopped being current writes nothing. A failed check surfaces as a file error.
            val result = runCatching { check(isCurrent()); val (photo, bytes) = captureEuroPhoto(file, kind, fallback, locations); val next = saved.copy(notice = saved.notice.copy(photos = saved.notice.photos + photo)); check(isCurrent()); store.saveCapture(next, photo, bytes); next }
            file.delete()
            withContext(Dispatchers.Main.immediate) {
                result.onSuccess { next ->
                    saveFailed = false
                    publishDraft(next)
                }
                result.exceptionOrNull()?.let { status = ruRes.string.europrotocol_file_error }
                working = false
            }
        }
    }

    private fun enqueueSave(next: EuroDraft) {
        val owner = guest
        // The attempt number is compared on the main thread, so only the latest queued save sets
        // saveFailed or closes the guest.
        val attempt = ++revision
        euroWriter.launch {
            // A wizard that is no longer current skips the write, and the result counts as
            // success.
            val result = runCatching { if (isCurrent()) persist(owner, next) }
            withContext(Dispatchers.Main.immediate) {
                if (attempt != revision) return@withContext
                // For a guest, an expired invite closes the session instead of flagging a
                // retryable save failure.
                if (result.exceptionOrNull() is EuroInviteExpired && owner != null) forgetGuest(EuroGuestClosure.Expired) else saveFailed = result.isFailure
            }
        }
    }

    suspend fun commit(next: EuroDraft) {
        commit(next) { true }
    }

    suspend fun commit(next: EuroDraft, active: () -> Boolean) {
        // This invalidates results of queued saves, so they cannot overwrite saveFailed after this
        // commit.
        ++revision
        val owner = guest
        // Once started, the write finishes even if the caller is cancelled. The later isCurrent
        // check then throws so the draft is not published.
        withContext(euroDisk + NonCancellable) {
            if (!isCurrent() || !active()) throw CancellationException()
            persist(owner, next)
        }
        if (!isCurrent()) throw CancellationException()
        saveFailed = false
        publishDraft(next)
    }

    private fun persist(owner: StoredEuroGuest?, next: EuroDraft) {
        if (owner == null) store.save(next) else store.saveGuest(owner, next)
    }

    /**
     * Does nothing when no guest visit is loaded.
     */
    suspend fun endGuest(invite: EuroInvite, closure: EuroGuestClosure) {
        val owner = guest ?: return
        withContext(euroDisk + NonCancellable) { store.endGuest(invite, owner.storageId) }
        forgetGuest(closure)
    }

    private fun forgetGuest(closure: EuroGuestClosure) {
        ++revision
        draft = null
        guest = null
        saveFailed = false
        guestClosure = closure
        status = null
    }

    private fun publishDraft(next: EuroDraft) {
        // pdf and evidence are cleared whenever the notice differs. This includes the first
        // publish, when draft is still null.
        if (next.notice != draft?.notice) {
            pdf = null
            evidence = null
        }
        draft = next
    }

    /**
     * Runs block with working set, and maps failures to status. It returns silently while busy or
     * after the guest session was closed.
     */
    suspend fun perform(failure: Int, block: suspend () -> Unit) {
        if (working || guestClosure != null) return
        working = true
        status = null
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (_: EuroInviteExpired) {
            val invite = guest?.draft?.guestInvite
            // With no invite, a guest wizard closes and a host shows a message. With an invite,
            // the session is ended on disk, and it is closed locally even if that fails.
            when {
                invite == null && isGuest -> forgetGuest(EuroGuestClosure.Expired)
                invite == null -> status = ruRes.string.europrotocol_invite_expired
                else -> try {
                    endGuest(invite, EuroGuestClosure.Expired)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    forgetGuest(EuroGuestClosure.Expired)
                }
            }
        } catch (_: EuroInviteLimited) {
            status = ruRes.string.europrotocol_invite_limited
        } catch (_: Exception) {
            status = failure
        } finally {
            working = false
        }
    }

}
