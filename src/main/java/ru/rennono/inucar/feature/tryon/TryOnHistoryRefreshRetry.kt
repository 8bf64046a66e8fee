/*
 * Same callback shape as the refresh action. A retry runs the identical refresh, so it likewise
 * does nothing offline or during a delete.
 */
package ru.rennono.inucar.feature.tryon

private class TryOnHistoryRefreshRetry(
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
