/*
 * Reruns the wizard load by passing every argument straight to loadWizard, which gives retries a
 * single suspend entry point.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

internal suspend fun euroWizardRetryLoad(
    state: EuroWizardState,
    unlock: (suspend () -> EuroUnlockResult)?,
    isCurrent: () -> Boolean,
    lifecycle: Lifecycle, visit: EuroGuestVisit?,
    lockEnabled: Boolean,
    stopped: MutableState<Long>, store: EuroDraftStore,
    documentsUnlocked: MutableState<Boolean>,
    opened: MutableState<Boolean>,
) {
    // The argument order must match loadWizard's parameters, and unlock may be null.
    loadWizard(state, unlock, isCurrent,
        lifecycle, visit, lockEnabled, stopped,
        store, documentsUnlocked, opened,
    )
}
