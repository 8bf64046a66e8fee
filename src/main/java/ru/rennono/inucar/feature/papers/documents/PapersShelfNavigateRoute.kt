package ru.rennono.inucar.feature.papers.documents

import androidx.compose.runtime.MutableState

/** Shelf navigation bound to [visit] and its [displayRoute]. */
private class PapersShelfNavigateRoute(
    private val visit: PapersVisit,
    private val displayRoute: MutableState<PaperRoute>,
) : (PaperRoute) -> Unit {
    /**
     * Each call navigates within the same visit and display state passed at construction.
     */
    override fun invoke(route: PaperRoute) = navigatePapers(visit, displayRoute, route)
}
