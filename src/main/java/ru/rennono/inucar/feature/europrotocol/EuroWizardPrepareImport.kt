/*
 * Builds a driver import for the current draft from the matching vehicle and profile name,
 * optionally reading vehicle papers, then either holds it for confirmation or applies it at once.
 * The same currency check, isImportCurrent over the visit flag, lifecycle, account, vehicles,
 * screen and path state, is passed to prepareEuroDriverImport as a lambda and repeated after a
 * failure, so outdated work leaves the screen untouched. Cancellation propagates; other exceptions
 * become a status message.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle

/** Готовит импорт водителя для выбранного черновика и проверяет конфликты. */
internal suspend fun prepareEuroImport(
    state: EuroWizardState,
    documentsRequested: Boolean,
    displayName: String,
    target: EuroImportTarget,
    vehicleState: State<Result<List<Vehicle>>?>,
    readPapers: suspend (String?, ZoneId) -> EuroVehiclePapers?,
    visitActive: AtomicBoolean,
    lifecycle: Lifecycle,
    isSameAccount: () -> Boolean,
    opened: MutableState<Boolean>,
    stopped: MutableState<Long>,
    path: MutableState<EuroPath>,
    documentsUnlocked: MutableState<Boolean>,
    ownerTarget: MutableState<EuroImportTarget?>,
    pending: MutableState<PendingEuroDriverImport?>,
    feedback: MutableState<EuroDriverImportFeedback?>,
) {
    // Without a draft there is nothing to import into, so the call ends before any state is read
    // or written.
    val draft = state.draft ?: return
    // Автомобиль ищем только в успешном результате текущей загрузки.
    val vehicle = vehicleState.value?.getOrNull()?.firstOrNull { it.id == target.vehicleId }
    // The papers reader is created only when documents were requested; otherwise null is passed as
    // readDocuments.
    val documents: (suspend (String?) -> EuroVehiclePapers?)? = if (documentsRequested) {
        VehiclePapersLoader(readPapers, draft)::invoke
    } else {
        null
    }
    val resolved = try {
        prepareEuroDriverImport(
            vehicle = vehicle,
            profileName = displayName,
            isCurrent = {
                isImportCurrent(
                    visitActive, lifecycle, state, isSameAccount, vehicleState,
                    opened, stopped, path, target,
                )
            },
            readDocuments = documents,
            documentsUnlocked = { documentsUnlocked.value },
        )
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the generic Exception handler
        // below.
        throw error
    } catch (error: Exception) {
        // Ошибку чтения показываем, только если импорт ещё актуален.
        if (
            isImportCurrent(
                visitActive, lifecycle, state, isSameAccount, vehicleState,
                opened, stopped, path, target,
            ) && documentsUnlocked.value
        ) {
            state.status = R.string.europrotocol_import_read_error
            ownerTarget.value = target
        }
        // A failed read yields null, and the Elvis return then leaves pending and feedback
        // unchanged.
        null
    } ?: return
    val candidate = PendingEuroDriverImport(target, resolved, documentsRequested)
    // При конфликте с данными черновика импорт ждёт подтверждения.
    if (resolved.conflicts(draft.notice).needsConfirmation) {
        pending.value = candidate
    } else {
        // No conflict needs confirmation, so the import is applied directly with replaceDriver
        // off.
        applyImport(
            state, visitActive, lifecycle, isSameAccount, vehicleState,
            opened, stopped, path, documentsUnlocked, feedback, candidate, replaceDriver = false,
        )
    }
}
