package ru.rennono.inucar.feature.tryon

/**
 * Captures the current state so the refresh can be passed as a plain () -> Unit.
 */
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
