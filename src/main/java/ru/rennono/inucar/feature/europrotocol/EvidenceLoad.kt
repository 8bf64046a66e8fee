/*
 * Builds the notice's evidence bytes on the euroDisk dispatcher and stores them in the wizard
 * state.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import kotlinx.coroutines.withContext

internal suspend fun loadEvidenceInto(
    state: EuroWizardState,
    context: Context,
    notice: EuroNotice,
    store: EuroDraftStore
) {
    state.evidence = withContext(euroDisk) { buildEvidence(context, notice, store) }
}
