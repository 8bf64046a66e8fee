/*
 * Sends a papers visit and its displayed route to the shelf route.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.MutableState

internal suspend fun openPapersShelf(
    visit: PapersVisit,
    displayRoute: MutableState<PaperRoute>,
) = navigatePapers(visit, displayRoute, PaperRoute.Shelf)
