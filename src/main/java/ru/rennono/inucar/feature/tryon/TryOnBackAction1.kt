/*
 * Packs everything the back function needs into one object that runs back when called with no
 * arguments.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the state holders themselves, so back sees the page and review-eligible job as they are
 * at call time; openCloudGarage and home stay fixed once built.
 */
private class TryOnBackAction1(
    private val viewer: TryOnViewerSelection,
    private val openCloudGarage: Boolean,
    private val onExit: () -> Unit,
    private val home: TryOnPage,
    private val reviewRequest: TryOnReviewRequest,
    private val scope: CoroutineScope,
    private val pageDelegate: MutableState<TryOnPage>,
    private val reviewEligibleJobDelegate: MutableState<String>,
    private val reviews: TryOnReviewStore
) : () -> Unit {
    /**
     * Forwards every stored value by name to back and returns whatever back returns.
     */
    override fun invoke() =
        back(
            viewer = viewer,
            openCloudGarage = openCloudGarage,
            onExit = onExit,
            home = home,
            reviewRequest = reviewRequest,
            scope = scope,
            pageDelegate = pageDelegate,
            reviewEligibleJobDelegate = reviewEligibleJobDelegate,
            reviews = reviews
        )
}
