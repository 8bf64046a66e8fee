/*
 * Wraps a pending driver import as a suspend action to be invoked later. Each call runs
 * applyImport once with the twelve values captured at construction: the wizard state, lifecycle,
 * vehicle load result and the Compose state holders it writes to.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import java.util.concurrent.atomic.AtomicBoolean
import ru.rennono.inucar.data.Vehicle

internal class EuroApplyImport(
    private val pending: PendingEuroDriverImport,
    private val replace: Boolean,
    private val state: EuroWizardState,
    private val visitActive: AtomicBoolean,
    private val lifecycle: Lifecycle,
    private val isCurrent: () -> Boolean,
    private val vehicleLoad: State<Result<List<Vehicle>>?>,
    private val opened: MutableState<Boolean>,
    private val stopped: MutableState<Long>,
    private val path: MutableState<EuroPath>,
    private val documentsUnlocked: MutableState<Boolean>,
    private val importFeedback: MutableState<EuroDriverImportFeedback?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The argument order differs from the constructor's: pending and replace go last.
        applyImport(
            state, visitActive, lifecycle, isCurrent, vehicleLoad,
            opened, stopped, path, documentsUnlocked, importFeedback, pending, replace,
        )
    }
}
