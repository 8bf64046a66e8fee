/*
 * A suspending block run with a coroutine scope that scrolls the exterior view back to the top and
 * then shows the home page.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class TryOnExteriorReset(
    private val exteriorScroll: ScrollState,
    private val home: TryOnPage,
    private val exteriorState: MutableState<Boolean>,
    private val pageState: MutableState<TryOnPage>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // scrollTo suspends until it finishes, so both state writes happen only after the scroll
        // completes; the scope receiver is unused.
        exteriorScroll.scrollTo(0)
        exteriorState.value = true
        pageState.value = home
    }
}
