/*
 * Packages refresh as a () -> Unit so it can be passed as a callback. Each invoke repeats refresh
 * with the values captured at construction: online stays fixed at its creation-time value, while
 * the MutableState fields are read live.
 */
package ru.rennono.inucar.feature.tryon

private class TryOnHistoryRefreshAction(
    private val online: Boolean,
    private val history: TryOnHistoryState,
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
    private val deleting: androidx.compose.runtime.MutableState<Boolean>,
    private val page: androidx.compose.runtime.MutableState<Result<TryOnGaragePage>?>,
) : () -> Unit {
    override fun invoke() {
        refresh(online, history, refreshing, deleting, page)
    }
}

/** Asks for the newest page again; offline or while a delete runs nothing is asked. */
internal fun refresh(
    online: Boolean,
    history: TryOnHistoryState,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    deleting: androidx.compose.runtime.MutableState<Boolean>,
    page: androidx.compose.runtime.MutableState<Result<TryOnGaragePage>?>,
) {
    // On this early return, refreshing and page are left exactly as they were.
    if (!online || deleting.value) return
    // The old page is dropped before reopening, so no stale result stays visible during the new
    // request.
    page.value = null
    refreshing.value = true
    history.reopen()
}
