/*
 * Animates the pager from the given page to the preceding page.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.scrollToPreviousAttachmentPage(current: Int) {
    animateScrollToPage(current - 1)
}
