package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.snapshotFlow
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.rennono.inucar.R

// Excerpt: this file shows part of the class StudioWorkspaceState, the part that saves and
// removes clients and cars, and that stages, flushes and commits the company draft.
// Members used here and declared in other parts of the class:
//   var current: StudioBookFile?
//   var notice: Int?
//   val busy: Boolean
//   var companyDraft: StudioCompany?
//   val book: StudioBook?
//   val editable: Boolean
//   fun scheduleLinkRefresh()
//   fun execute(resId: Int, flag: Boolean = false, text: String? = null, onDone: (() -> Unit)? = null, block: suspend () -> Any?)
internal class StudioWorkspaceState(
    initial: StudioBookFile,
    val storage: StudioBookStore,
    private val device: StudioDeviceJournal,
    private val signer: ((Owner, String) -> SignedBook)?,
    private val scope: CoroutineScope,
) {
    private var companyDebounce: Job? = null

    fun saveClient(client: StudioClient, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        // If the save throws, done and the link refresh are skipped.
        current = storage.saveClient(client); done(); scheduleLinkRefresh()
    }

    fun saveCar(car: StudioCar, photo: File? = null, done: () -> Unit) = execute(R.string.sw_client_save_failed) {
        current = storage.saveCar(car, photo); done(); scheduleLinkRefresh()
    }

    // A blocked removal shows the given notice instead of failing.
    private fun removeContact(blocked: Int, done: () -> Unit, removal: suspend () -> StudioBookFile) =
        execute(R.string.sw_contact_delete_error, onDone = done) {
            // A blocked removal leaves current unchanged.
            try { current = removal() } catch (_: StudioRemovalBlocked) { notice = blocked }
        }

    fun removeClient(id: String, done: () -> Unit) =
        removeContact(R.string.sw_client_delete_blocked, done) { storage.removeClient(id) }

    fun removeCar(id: String, done: () -> Unit) =
        removeContact(R.string.sw_car_delete_blocked, done) { storage.removeCar(id) }

    // Company edits are staged and committed after a short pause; flushCompany commits at once.
    fun stageCompany(draft: StudioCompany) {
        if (!editable || current?.companyReadOnly == true) return
        companyDraft = draft
        // Each new edit cancels the pending commit. Three edits 200 ms apart give one save, 600 ms
        // after the last.
        companyDebounce?.cancel()
        companyDebounce = scope.launch {
            delay(600)
            commitCompany()
        }
    }

    fun flushCompany(done: () -> Unit = {}) {
        // Cancelling first keeps the pending timer from committing the same draft a second time.
        companyDebounce?.cancel()
        scope.launch { commitCompany(done) }
    }

    private suspend fun commitCompany(done: () -> Unit = {}) {
        // Suspends until busy reads false, so this save never starts while another execute is
        // still running.
        snapshotFlow { busy }.first { !it }
        val draft = companyDraft ?: return done()
        // A draft equal to the stored company needs no save, so it is dropped.
        if (draft == book?.company) {
            companyDraft = null
            return done()
        }
        // Runs only when the draft differs from the stored company. If a newer draft was staged
        // during the save, it is kept and done waits for that later commit.
        execute(
            R.string.sw_client_save_failed,
            onDone = {
                if (companyDraft == draft) companyDraft = null
                if (companyDraft == null) done()
            },
        ) {
            current = storage.saveCompany(draft)
            scheduleLinkRefresh()
        }
    }

}
