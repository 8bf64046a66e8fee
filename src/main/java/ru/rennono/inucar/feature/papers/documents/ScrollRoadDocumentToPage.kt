package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to the page at [index]. */
internal suspend fun scrollRoadDocumentToPage(
    pager: PagerState,
    index: Int,
) {
    // Suspends until the scroll animation finishes or the calling coroutine is cancelled.
    pager.animateScrollToPage(index)
}
