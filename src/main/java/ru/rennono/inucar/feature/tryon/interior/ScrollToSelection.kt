package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos

/**
 * Подводит выбранный элемент ленты в видимую область [scroll]: если элемент виден,
 * ленту сдвигают на дельту из [interiorRibbonScrollDelta], иначе прокручивают прямо к нему.
 * Каждый выбор обрабатывается один раз: [lastRevealedSelection] хранит последний
 * уже показанный индекс.
 */
internal suspend fun scrollToSelection(
    selectedIndex: Int,
    itemCount: Int,
    scroll: LazyListState,
    lastRevealedSelection: MutableIntState,
) {
    // A selection that has already been revealed is skipped, so scrolling away by hand does not
    // bring it back until the selected index changes.
    if (selectedIndex == lastRevealedSelection.intValue) return
    if (selectedIndex !in 0 until itemCount) {
        // Индекса нет в ленте: запоминаем его, чтобы не обрабатывать повторно.
        lastRevealedSelection.intValue = selectedIndex
        return
    }
    // Ждём кадр, чтобы layoutInfo отражал актуальную раскладку.
    withFrameNanos {}
    val info = scroll.layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.index == selectedIndex }
    if (item != null) {
        val dx = interiorRibbonScrollDelta(
            start = item.offset,
            size = item.size,
            viewportStart = info.viewportStartOffset,
            viewportEnd = info.viewportEndOffset,
        )
        // A zero delta means the item already fits, so no scroll is issued.
        if (dx != 0) scroll.scrollBy(dx.toFloat())
    } else {
        // Выбранный элемент вне видимой области — прыгаем к нему сразу.
        scroll.scrollToItem(selectedIndex)
    }
    // This is recorded only after the scroll completes. If cancellation interrupts the frame wait
    // or the scroll, the next call tries again.
    lastRevealedSelection.intValue = selectedIndex
}
