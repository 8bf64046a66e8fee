/*
 * Saves the studio regular-mode flag to local records; if saving throws and the coroutine is still
 * active, the error becomes the account's sync error.
 */
package ru.rennono.inucar.ui

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.data.local.StudioPreference

internal suspend fun InUCarViewModel.persistStudioRegularMode(
    local: LocalRecords,
    account: Screen.Account,
    regular: Boolean,
) {
    try {
        local.updateStudioPreference { preference: StudioPreference ->
            preference.copy(regularMode = regular)
        }
    } catch (exception: Exception) {
        // A cancelled job must not report the failure.
        coroutineContext.ensureActive()
        // Copies the account's current state, found by handle, not the passed snapshot.
        updateAccount(account.handle) { current ->
            current.copy(syncError = generalError(exception))
        }
    }
}
