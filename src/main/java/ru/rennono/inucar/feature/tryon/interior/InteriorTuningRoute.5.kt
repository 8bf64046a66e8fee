/*
 * Compose UI for interior try-on: a showroom console that shows feedback for the current issue,
 * and a try-on shelf with a render button and an optional reset button. The console reads its
 * issue, failure and allowance from caller-owned MutableState holders and scrolls the feedback to
 * its end once that feedback has been laid out. The shelf takes plain flags from the caller and
 * reports taps back through the onRender and onReset callbacks.
 */
package ru.rennono.inucar.feature.tryon.interior

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.tryon.TryOnAllowance
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSidebarPanel
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarSpinner

// Content of the showroom console: feedback for the selected issue, if any.
@Composable
private fun ColumnScope.InteriorShowroomConsoleContent(
    issueState: MutableState<InteriorIssue?>,
    feedbackScroll: ScrollState,
    onOpenProfile: () -> Unit,
    failureState: MutableState<InteriorFailure?>,
    studioStamp: Boolean,
    allowanceState: MutableState<TryOnAllowance?>,
) {
    // When no issue is set, nothing is composed and the scroll effect is not started.
    issueState.value?.let { issue ->
        var suggestionVisible by remember(issue) { mutableStateOf(false) }
        // Because the flag is remembered per issue, it returns to false for each new issue, so the
        // effect scrolls again once the new feedback reports its layout.
        LaunchedEffect(issue, suggestionVisible) {
            // maxValue is read when the effect runs after layout, so the scroll lands at the
            // current bottom of the feedback.
            if (suggestionVisible) feedbackScroll.animateScrollTo(feedbackScroll.maxValue)
        }
        // The failure and allowance values are read here, so changes to those states recompose the
        // feedback.
        InteriorFeedback(
            issue = issue,
            failure = failureState.value,
            studioStamp = studioStamp,
            allowance = allowanceState.value,
            onOpenProfile = onOpenProfile,
            // Set once the feedback has been laid out
            modifier = Modifier.onGloballyPositioned { suggestionVisible = true },
        )
    }
}

@Composable
internal fun InteriorTryOnShelf(
    hasPhoto: Boolean,
    canRender: Boolean,
    working: Boolean,
    pending: Boolean,
    canAuthorize: Boolean,
    onRender: () -> Unit,
    onReset: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The panel always fills the available width.
    InUCarSidebarPanel(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("interior-try-on-shelf"),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // The caption only adds a hint; the render button is still shown, and canRender alone
            // decides whether it is enabled.
            if (!hasPhoto) {
                InteriorCaption(
                    text = stringResource(R.string.volna3_interior_photo_required),
                    modifier = Modifier.testTag("interior-photo-required"),
                )
            }
            // Flags are checked in priority order: working, then pending, then canAuthorize, with
            // sign-in as the fallback. For example, working=true and pending=true gives the
            // working label.
            val renderLabel = stringResource(
                if (working) {
                    R.string.volna3_interior_working
                } else if (pending) {
                    R.string.tryon_interior_continue
                } else if (canAuthorize) {
                    R.string.volna3_interior_try_on
                } else {
                    R.string.volna3_interior_sign_in
                },
            )
            // The polite live region lets screen readers announce label changes, such as the
            // switch to the working text.
            InUCarButton(
                text = renderLabel,
                onClick = onRender,
                modifier = modifier
                    .testTag("interior-try-on")
                    .semantics { liveRegion = LiveRegionMode.Polite },
                enabled = canRender,
            ) {
                // The spinner is hidden from accessibility because the working label already
                // conveys progress.
                if (working) {
                    InUCarSpinner(
                        Modifier
                            .size(InUCarSpacing.xl)
                            .testTag("interior-try-on-loading")
                            .clearAndSetSemantics { hideFromAccessibility() },
                    )
                }
            }
            // The reset button appears only when a callback is given, and it is disabled while
            // working.
            onReset?.let { reset ->
                InUCarButton(
                    text = stringResource(R.string.tryon_interior_reset_waiting),
                    onClick = reset,
                    enabled = !working,
                    style = InUCarButtonStyle.Secondary,
                )
            }
        }
    }
}
