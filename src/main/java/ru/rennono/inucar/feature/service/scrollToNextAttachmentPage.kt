/*
 * Animates the pager from the given page to the following page.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.scrollToNextAttachmentPage(current: Int) {
    animateScrollToPage(current + 1)
}
