/*
 * Deletes a signed contract from the store by its id and closes the view only if the removal
 * returns normally. Any other failure becomes an error message resource, and the busy flag is
 * cleared in every case.
 */
package ru.rennono.inucar.feature.account

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.ClientContractStore
import ru.rennono.inucar.data.local.SignedClientContract

/** Removes the contract from the store and closes the view on success. */
internal suspend fun removeClientContract(
    store: ClientContractStore,
    contract: SignedClientContract,
    close: () -> Unit,
    errorState: MutableState<Int?>,
    busyState: MutableState<Boolean>,
) {
    try {
        store.remove(contract.id)
        close()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the calling coroutine stops instead of showing an error,
        // while finally still resets busy.
        throw error
    } catch (_: Exception) {
        errorState.value = R.string.profil_contract_remove_error
    } finally {
        busyState.value = false
    }
}
