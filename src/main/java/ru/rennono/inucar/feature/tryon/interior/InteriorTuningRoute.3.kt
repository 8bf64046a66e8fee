/*
 * Builds the interior tuning screen state: the chosen look, a pending receipt and a set of Compose
 * flags that gate rendering. The starting look comes from the receipt files, else the fixture,
 * else the look store. Look edits pass through update, which clears shown issues and persists the
 * new look. resetWaiting calls the service reset on the composition scope, then reloads the
 * pending receipt off the main thread.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.util.Arrays
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.feature.tryon.TryOnAllowance
import ru.rennono.inucar.feature.tryon.TryOnPhotos

@Composable
private fun InteriorTuningContent(
    photo: InteriorPhoto?,
    onPhoto: (InteriorPhoto) -> Unit,
    busy: Boolean,
    fixture: InteriorFixture?,
    service: InteriorTryOnService?,
    store: InteriorLookStore,
    receipts: FileInteriorReceipts?,
) {
    val scope = rememberCoroutineScope()
    // Keyed only on fixture and store, so a different receipts instance alone does not reload the
    // look.
    val storedLook = remember(fixture, store) { receipts?.look() ?: fixture?.look ?: store.load() }
    // Re-seeded whenever storedLook changes, dropping unsaved local edits.
    var look by remember(storedLook) { mutableStateOf(storedLook) }
    var isReady by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<InteriorReceipt?>(null) }
    var pendingUnreadable by remember { mutableStateOf(false) }
    var readyKey by remember { mutableStateOf<String?>(null) }
    var waiting by remember { mutableStateOf(false) }
    var storeError by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var issue by remember { mutableStateOf<InteriorIssue?>(null) }
    var generationFailure by remember { mutableStateOf<InteriorFailure?>(null) }
    var allowance by remember { mutableStateOf<TryOnAllowance?>(null) }

    // Rendering needs a photo, a selection, no unreadable pending receipt and no photo action in
    // progress.
    fun canRender(): Boolean = isReady &&
            !busy &&
            !pendingUnreadable &&
            photo != null &&
            look.hasSelection &&
            interiorPhotoActionsEnabled(working, exporting)

    fun clearIssue() {
        issue = null
        generationFailure = null
        allowance = null
    }

    // A missing pending receipt clears pending but leaves the look and photo as they are; any
    // other failure sets pendingUnreadable, which blocks canRender.
    suspend fun restorePending(source: InteriorPhoto?) {
        try {
            val saved = withContext(Dispatchers.IO) {
                val interior = receipts?.pending() ?: return@withContext null
                // Reuse the shown photo when it is the pending one; otherwise rebuild it from the stored JPEG.
                val restoredPhoto = if (source != null && Arrays.equals(source.jpeg, interior.jpeg)) {
                    source
                } else {
                    InteriorPhoto(interior.jpeg, TryOnPhotos.preview(interior.jpeg, 1440))
                }
                interior.receipt to restoredPhoto
            }
            pending = saved?.first
            if (saved != null) {
                look = saved.first.look
                onPhoto(saved.second)
            }
            pendingUnreadable = false
        } catch (e: CancellationException) {
            // Rethrown so cancelling the scope is not mistaken for an unreadable receipt.
            throw e
        } catch (e: Exception) {
            pendingUnreadable = true
        }
    }

    // With a fixture nothing is written and the call reports success; write failures set
    // storeError and return false.
    fun save(nextLook: InteriorLook): Boolean {
        if (fixture == null) {
            try {
                if (receipts == null) store.save(nextLook) else receipts.saveLook(nextLook)
            } catch (e: Exception) {
                storeError = true
                return false
            }
        }
        return true
    }

    fun update(nextLook: InteriorLook) {
        // Unchanged or busy edits are dropped, so they neither clear issues nor trigger a write.
        if (busy || nextLook == look) return
        look = nextLook
        clearIssue()
        save(nextLook)
    }

    fun resetWaiting(key: String) {
        val activeService = service
        // Returning while working stops a repeated tap from launching a second reset.
        if (activeService == null || working) return
        waiting = false
        readyKey = null
        // Set before launching so canRender turns false at once.
        working = true
        clearIssue()
        scope.launch {
            try {
                activeService.reset(key)
                restorePending(photo)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // restorePending handles its own read errors, so this mainly reports failures of
                // the service reset.
                storeError = true
            } finally {
                working = false
            }
        }
    }
}
