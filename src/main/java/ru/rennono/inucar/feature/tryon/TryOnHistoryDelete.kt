/*
 * Deletes a try-on garage item on the server, then drops its card and clears its local cached
 * result and completed-operation record. A server failure sets an error message resource and
 * returns before any local change. A local failure still removes the card and calls onDeleted, but
 * reports a storage error. Both paths end by clearing the deleting flag.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

private suspend fun deleteTryOnItem(
    haptics: HapticFeedback,
    onDeleted: (String) -> Unit,
    item: TryOnGarageItem,
    api: TryOnApi,
    owner: String,
    cards: MutableState<List<TryOnGarageItem>>,
    cache: TryOnResultCache,
    operations: TryOnOperationStore,
    deleteError: MutableState<Int?>,
    deleting: MutableState<Boolean>,
) {
    val deleted = loadForTryOn { api.deleteGarageItem(owner, item.id) }
    if (deleted.isFailure) {
        val error = deleted.exceptionOrNull()
        deleteError.value = when (error) {
            is TryOnSignInRequired -> R.string.tryon_delete_result_sign_in
            is TryOnHttpError -> if (error.status == 401) {
                R.string.tryon_delete_result_sign_in
            } else {
                R.string.tryon_delete_result_error_detail
            }

            else -> R.string.tryon_delete_result_error_detail
        }
        deleting.value = false
        return
    }
    // Cards are matched by renderJobId rather than id, so every card sharing this render job is
    // removed.
    cards.value = cards.value.filterNot { it.renderJobId == item.renderJobId }
    // Local cleanup: the completed operation is forgotten even if the cache removal fails.
    val localDeleted = loadForTryOn {
        withContext(Dispatchers.IO) {
            try {
                cache.remove(owner, item.renderJobId)
            } finally {
                operations.forgetCompleted(owner, item.renderJobId)
            }
        }
    }
    // The confirm haptic fires only when both the server and the local deletion succeeded.
    if (localDeleted.isFailure) {
        deleteError.value = R.string.tryon_delete_result_storage_error
    } else {
        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
    }
    onDeleted(item.renderJobId)
    deleting.value = false
}
