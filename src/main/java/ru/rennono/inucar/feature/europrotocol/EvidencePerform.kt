/*
 * Runs the evidence load through state.perform, passing the file-error string as the resource for
 * that action.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.Context
import ru.rennono.inucar.R

internal suspend fun performEvidenceLoad(
    state: EuroWizardState,
    context: Context,
    notice: EuroNotice,
    store: EuroDraftStore
) {
    state.perform(R.string.europrotocol_file_error) {
        loadEvidenceInto(state, context, notice, store)
    }
}
