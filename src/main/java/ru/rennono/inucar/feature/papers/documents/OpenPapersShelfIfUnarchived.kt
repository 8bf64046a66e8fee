/*
 * Moves the visit to the shelf once the accident archive is read and the notice is null.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun openPapersShelfIfUnarchived(
    notice: AccidentNotice?,
    notices: State<AccidentArchiveLoad>,
    visit: PapersVisit,
    displayRoute: MutableState<PaperRoute>,
) {
    // While the archive is in any other load state, the route stays unchanged.
    if (notices.value is AccidentArchiveLoad.Read && notice == null) {
        navigatePapers(visit, displayRoute, PaperRoute.Shelf)
    }
}
