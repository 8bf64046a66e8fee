/*
 * Wraps the values a back action needs into a no-argument callback; each call passes all nine
 * captured values, in constructor order, to back.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class TryOnBackAction21(
    private val viewer: TryOnViewerSelection,
    private val openCloudGarage: Boolean,
    private val onExit: () -> Unit,
    private val home: TryOnPage,
    private val reviewRequest: TryOnReviewRequest,
    private val scope: CoroutineScope,
    private val pageState: MutableState<TryOnPage>,
    private val reviewEligibleJobState: MutableState<String>,
    private val reviews: TryOnReviewStore,
) : () -> Unit {
    /**
     * The MutableState holders themselves are passed, so back reads and writes their current
     * values at call time, not values copied when this object was built.
     */
    override fun invoke() = back(
        viewer,
        openCloudGarage,
        onExit,
        home,
        reviewRequest,
        scope,
        pageState,
        reviewEligibleJobState,
        reviews,
    )
}
