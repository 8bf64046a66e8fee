/*
 * Commits the draft, then archives the PDF bytes under the incident and vehicle UUIDs with the
 * notice time, and sets the saved status only if archiving returns normally.
 */
package ru.rennono.inucar.feature.europrotocol

import java.time.Instant
import java.util.UUID
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.feature.papers.documents.LocalAccidentArchive

/** Запись архива выполняется только после фиксации черновика. */
internal suspend fun commitAndSaveArchive(
    state: EuroWizardState,
    draft: EuroDraft,
    archive: LocalAccidentArchive,
    pdf: EuroGeneratedPdf,
    vehicle: Vehicle?,
    notice: EuroNotice,
    isCurrent: () -> Boolean
) {
    state.commit(draft)
    // Malformed IDs throw IllegalArgumentException and a null vehicle throws
    // IllegalStateException, both after the commit.
    archive.saveNotice(
        pdf.bytes,
        UUID.fromString(draft.incidentID),
        UUID.fromString(checkNotNull(vehicle).id),
        Instant.ofEpochMilli(notice.occurredAt),
        isCurrent
    )
    state.status = R.string.europrotocol_archive_saved
}
