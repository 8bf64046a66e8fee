/*
 * Shows a full-screen secure dialog that hosts a registration web page, injects a capture script
 * once the page is Ready, and then polls the page every 250 ms until it yields a captured JSON
 * response, which is decoded and handed to onResponse. Per-attempt state holders are keyed on the
 * reload counter and offline, so a retry or an offline change gives them fresh values. The shared
 * open flag is cleared on close or dispose, which ends both polling loops. The holders are passed
 * to ClassicWebSection, which renders the page.
 */
package ru.rennono.inucar.feature.dossier

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import ru.rennono.inucar.data.apiJson
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

@Composable
internal fun ClassicManualBrowser(
    @StringRes title: Int,
    kind: String,
    vin: String,
    offline: Boolean,
    fixture: String?,
    isCurrent: () -> Boolean,
    onClose: () -> Unit,
    onResponse: suspend (ClassicManualCapture, () -> Boolean) -> Unit,
) {
    val context = LocalContext.current
    // Long-running effects read these holders, so they see the newest callbacks and offline flag
    // without restarting.
    val latestResponse = rememberUpdatedState(onResponse)
    val latestCurrent = rememberUpdatedState(isCurrent)
    val latestOffline = rememberUpdatedState(offline)
    val haptics = LocalHapticFeedback.current
    // Remembered without keys, so one flag outlives reloads and offline changes.
    val open = remember { AtomicBoolean(true) }
    val reload = remember { mutableIntStateOf(0) }
    // Keyed on reload and offline: bumping reload, passed below as retryCount, resets all six
    // holders for a new attempt.
    val prepared = remember(reload.intValue, offline) { mutableStateOf(false) }
    val state = remember(reload.intValue, offline) { mutableStateOf(RegistrationPageState.Loading) }
    val web = remember(reload.intValue, offline) { mutableStateOf<RegistrationWebView?>(null) }
    val reading = remember(reload.intValue, offline) { mutableStateOf(false) }
    val bridgeFailed = remember(reload.intValue, offline) { mutableStateOf(false) }
    val saving = remember(reload.intValue, offline) { mutableStateOf(false) }
    // Clearing open before onClose lets every loop stop at its next check.
    val closeBrowser: () -> Unit = remember(open, onClose) { { open.set(false); onClose() } }
    DisposableEffect(open) { onDispose { open.set(false) } }
    // Close the browser as soon as the session stops being the current one.
    LaunchedEffect(open) {
        while (open.get()) {
            if (!latestCurrent.value()) { closeBrowser(); break }
            delay(250)
        }
    }
    LaunchedEffect(reload.intValue, offline) {
        if (!offline) {
            // prepared turns true only after this returns, and stays false while offline.
            prepareRegistrationProfile(context); prepared.value = true
        }
    }
    // Give the page a fixed time to load before treating it as failed.
    LaunchedEffect(reload.intValue, state.value, offline) {
        // Keying on state cancels the timer once the page leaves Loading. For example, if Ready
        // arrives at 10 s, the effect restarts and this check is false.
        if (!offline && state.value == RegistrationPageState.Loading) {
            delay(25_000)
            state.value = RegistrationPageState.Failed
        }
    }
    // Install the capture script, then poll the page for a captured response.
    LaunchedEffect(web.value, state.value, offline) {
        val view = web.value
        if (view == null || state.value != RegistrationPageState.Ready || offline) return@LaunchedEffect
        // Only the exact text "true" counts as the script being accepted. Any other result fails
        // the page.
        val accepted = view.readClassicPage(classicManualCaptureScript(kind, vin))
        if (accepted != "true") { state.value = RegistrationPageState.Failed; return@LaunchedEffect }
        reading.value = true
        try {
            while (open.get()) {
                delay(250)
                val raw = view.readClassicPage("window.inucarManualCheck?.take() ?? null")
                // Both a missing result and the text "null" mean nothing has been captured yet.
                if (raw != null && raw != "null") {
                    saving.value = true; bridgeFailed.value = false
                    try {
                        val response = apiJson.decodeFromString(
                            ClassicManualCapture.serializer(), raw
                        )
                        // The check lambda lets onResponse confirm, even after suspending, that
                        // the dialog is still open, current, online and Ready. The return then
                        // ends polling after one delivered response.
                        latestResponse.value(response) {
                            open.get() && latestCurrent.value() && !latestOffline.value &&
                                state.value == RegistrationPageState.Ready
                        }
                        return@LaunchedEffect
                    } catch (error: CancellationException) { throw error } catch (_: Exception) {
                        bridgeFailed.value = true
                        haptics.performHapticFeedback(HapticFeedbackType.Reject)
                    } finally {
                        // saving is cleared on success, error and cancellation alike.
                        saving.value = false
                    }
                }
            }
        } finally {
            reading.value = false
        }
    }
    // Any of these states shows the error view instead of the page.
    val terminal = state.value in setOf(
        RegistrationPageState.Failed,
        RegistrationPageState.RendererGone,
        RegistrationPageState.Unavailable,
    )
    // SecureOn keeps the window out of screenshots, and turning off the platform width lets the
    // dialog fill the screen.
    Dialog(
        onDismissRequest = closeBrowser,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        ),
    ) {
        InUCarWarmCanvas(Modifier.fillMaxSize()) {
            ClassicWebSection(
                brand = vin, model = fixture, offline = offline, checkUnavailable = bridgeFailed,
                busy = saving, retryCount = reload, showWebSection = prepared, showError = terminal,
                webVisible = reading, pageState = state, webViewState = web, titleRes = title,
                feedback = haptics, onClose = closeBrowser,
            )
        }
    }
}
