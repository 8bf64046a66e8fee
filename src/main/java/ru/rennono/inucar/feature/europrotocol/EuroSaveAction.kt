package ru.rennono.inucar.feature.europrotocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R

private class EuroSaveAction(
    private val state: EuroWizardState,
    private val draft: EuroDraft,
    private val store: EuroDraftStore,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.perform(R.string.europrotocol_save_error) {
            // Commit a fresh draft, then drop the photos of the previous one
            state.commit(draft.fresh())
            // Photo ids come from the captured draft, not the committed fresh one; removal runs on
            // euroDisk.
            withContext(euroDisk) {
                draft.notice.photos.forEach { store.removePhoto(it.id) }
            }
        }
    }
}
