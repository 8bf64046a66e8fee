/*
 * Runs the commit-and-archive step inside state.perform with the file-error string, so commit,
 * archiving and status update form one wrapped action.
 */
package ru.rennono.inucar.feature.europrotocol

import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.papers.documents.LocalAccidentArchive

internal suspend fun saveArchiveAction(
    state: EuroWizardState,
    draft: EuroDraft,
    archive: LocalAccidentArchive,
    pdf: EuroGeneratedPdf,
    vehicle: Vehicle?,
    notice: EuroNotice,
    isCurrent: () -> Boolean
) {
    state.perform(R.string.europrotocol_file_error) {
        commitAndSaveArchive(state, draft, archive, pdf, vehicle, notice, isCurrent)
    }
}
