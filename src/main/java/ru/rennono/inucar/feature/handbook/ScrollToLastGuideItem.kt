package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls a guide chapter to its last item, honoring Reduce Motion by jumping without animation.
 */
suspend fun scrollToLastGuideItem(list: LazyListState, reduceMotion: Boolean) {
    val last = list.layoutInfo.totalItemsCount - 1
    // An empty list gives last = -1, so there is no item to scroll to.
    if (last < 0) return
    if (reduceMotion) list.scrollToItem(last) else list.animateScrollToItem(last)
}
