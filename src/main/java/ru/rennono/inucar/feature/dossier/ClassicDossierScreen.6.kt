/*
 * Builds a dossier panel with a title, a close button, a status area and an embedded registration
 * web view, all driven by state holders the caller passes in. The extension properties and set
 * helpers let the layout read and write those holders as named fields. The web view reports its
 * page state through onState and clears webViewState through onReleased, so the caller sees its
 * progress through the same holders. Pressing retry increments retryCount, which keys the
 * AndroidView, so the old view is released and a new one is built. The view is hidden with alpha
 * and accessibility flags rather than being removed.
 */
package ru.rennono.inucar.feature.dossier

import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Read-only alias for intValue; writes go through setRetryCount so the increment in the retry
 * action updates the shared holder.
 */
private val MutableIntState.retryCount: Int
    get() = intValue

/**
 * This and the other Boolean aliases below read and write value directly, so assignments trigger
 * recomposition wherever they are read.
 */
private var MutableState<Boolean>.showWebSection: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Read-only here; the web view's onState callback writes it through setPageState.
 */
private val MutableState<RegistrationPageState>.pageState: RegistrationPageState
    get() = value

/**
 * Read-only here; it is written through setWebView on creation and set back to null by the view's
 * onReleased callback.
 */
private val MutableState<RegistrationWebView?>.webViewState: RegistrationWebView?
    get() = value

private var MutableState<Boolean>.webVisible: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.checkUnavailable: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.busy: Boolean
    get() = value
    set(value) { this.value = value }

private fun setRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPageState(state: MutableState<RegistrationPageState>, value: RegistrationPageState) {
    state.value = value
}

private fun setWebView(state: MutableState<RegistrationWebView?>, value: RegistrationWebView?) {
    state.value = value
}

@Composable
internal fun BoxScope.ClassicWebSection(
    brand: String,
    model: String?,
    offline: Boolean,
    checkUnavailable: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    retryCount: MutableIntState,
    showWebSection: MutableState<Boolean>,
    showError: Boolean,
    webVisible: MutableState<Boolean>,
    pageState: MutableState<RegistrationPageState>,
    webViewState: MutableState<RegistrationWebView?>,
    titleRes: Int,
    feedback: HapticFeedback,
    onClose: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(InUCarSpacing.pageInset),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
    ) {
        // With weight(1f, fill = false) the header takes at most a third of the free space beside
        // the web view's weight 2f, scrolling past that. Without the web view it takes only the
        // height of its content.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)
        ) {
            Text(
                stringResource(titleRes),
                modifier = Modifier.semantics { heading() },
                style = InUCarType.title
            )
            InUCarButton(
                stringResource(R.string.profil_close),
                {
                    // The haptic feedback fires before onClose, so it still plays if closing
                    // removes this panel.
                    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onClose()
                },
                style = InUCarButtonStyle.Text
            )
            // Offline takes precedence over the error state, and the hint and status rows appear
            // only when neither applies.
            if (offline) {
                InUCarState(InUCarStateKind.Offline, stringResource(R.string.offline_local))
            } else if (showError) {
                InUCarState(
                    InUCarStateKind.Error,
                    stringResource(R.string.garage_check_gibdd_load_error),
                    action = InUCarStateAction(stringResource(R.string.retry)) {
                        // For example, a count of 0 becomes 1, which changes the key below and
                        // rebuilds the web view from scratch.
                        setRetryCount(retryCount, retryCount.retryCount + 1)
                    }
                )
            } else {
                Text(
                    stringResource(
                        R.string.garage_classic_official_hint,
                        stringResource(titleRes),
                        stringResource(R.string.vehicle_default_title)
                    ),
                    style = InUCarType.support
                )
                // The loading row shows while the page is still hidden or while busy, and it can
                // appear together with the unavailable row.
                if (!webVisible.webVisible || busy.busy) {
                    InUCarState(InUCarStateKind.Loading, stringResource(R.string.garage_classic_busy))
                }
                if (checkUnavailable.checkUnavailable) {
                    InUCarState(InUCarStateKind.Error, stringResource(R.string.garage_check_unavailable))
                }
            }
        }
        // Hiding the section while showError is true means the error state and the web view never
        // show at once, and leaving this branch releases the view through onRelease.
        if (showWebSection.showWebSection && !showError) {
            // A new retry count recreates the web view from scratch.
            key(retryCount.retryCount) {
                AndroidView(
                    factory = { ctx ->
                        FrameLayout(ctx).apply {
                            // If construction throws before addView, the container stays empty, so
                            // getChildAt(0) returns null and update and onRelease do nothing.
                            try {
                                val webView = RegistrationWebView(
                                    context = ctx,
                                    vin = brand,
                                    fixture = model,
                                    onExternalLink = { },
                                    onState = { state -> setPageState(pageState, state) },
                                    onReleased = { setWebView(webViewState, null) },
                                )
                                // The view must be child 0, because update and onRelease look it
                                // up by that index.
                                addView(webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                                webView.markProfileUsed()
                                // webViewState is set before start, so it already refers to the
                                // view when loading begins.
                                setWebView(webViewState, webView)
                                webView.start("https://гибдд.рф/check/auto")
                            } catch (e: Exception) {
                                // A failure is turned into the Unavailable page state instead of
                                // propagating out of the factory.
                                setPageState(pageState, RegistrationPageState.Unavailable)
                            }
                        }
                    },
                    update = { container ->
                        container.getChildAt(0)?.apply {
                            // Alpha 0 keeps the view attached and loading while it is invisible.
                            // Marking it no-hide-descendants also keeps screen readers from
                            // reaching the hidden content.
                            alpha = if (webVisible.webVisible) 1f else 0f
                            importantForAccessibility = if (webVisible.webVisible) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                        }
                    },
                    onRelease = { container ->
                        (container.getChildAt(0) as? RegistrationWebView)?.release()
                    },
                    modifier = Modifier.weight(2f).fillMaxWidth()
                )
            }
        }
    }
}
