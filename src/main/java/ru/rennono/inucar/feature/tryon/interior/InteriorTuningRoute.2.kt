/*
 * Builds the interior tuning screen: a local look store and, when both a client and receipts
 * exist, a try-on service, plus a set of MutableState holders that are handed as objects to
 * non-composable helpers so those helpers can read and write the same screen state. A keyed effect
 * loads the saved look on the IO dispatcher and then restores any pending receipt; only after both
 * steps does it set loaded. While a result is held, the result screen replaces the console;
 * otherwise the console is drawn inside the warm canvas. Three dialogs are layered on top, driven
 * by the reset, error message and store-read flags.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.tryon.TryOnPhotos
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

/**
 * When fixture is non-null, the saved look is not read from the store, and its share link is
 * passed to the result screen.
 */
@Composable
internal fun InteriorTuningContent(
    app: Context,
    handle: SessionHandle?,
    client: InteriorRenderApi?,
    receipts: FileInteriorReceipts?,
    restoring: Boolean,
    studioStamp: Boolean,
    photo: InteriorPhoto?,
    restoringPhoto: Boolean,
    offline: Boolean,
    onPhoto: (InteriorPhoto) -> Unit,
    onOpenProfile: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
    fixture: InteriorFixture? = null,
    sessionOffline: Boolean = false
) {
    // Read during composition so the value can be passed into the non-composable helpers and
    // callbacks below.
    val haptic = LocalHapticFeedback.current
    // The scope is recreated only when the handle changes, and the same scope is given to every
    // helper that handles render, reset, error and cancel actions.
    val scope = rememberInteriorSessionScope(handle)
    // The store is rebuilt only when the context changes; noBackupFilesDir keeps the saved look
    // out of Android automatic backup.
    val store = remember(app) {
        InteriorLookStore(File(app.noBackupFilesDir, "tryon/guest/interior-look.json"))
    }
    // When either the client or the receipts are null, service is null and every helper that takes
    // it receives null; a change to either argument builds a new service.
    val service = remember(client, receipts) {
        if (client != null && receipts != null) {
            InteriorTryOnService(
                api = client,
                receipts = receipts,
                // Only checks that the bytes decode; the preview itself is not kept.
                validateMedia = { bytes -> TryOnPhotos.preview(bytes, 320).recycle() }
            )
        } else {
            null
        }
    }
    // Each state is kept as a MutableState object rather than only a delegated variable, because
    // the helpers take the holder itself and assign through it; the delegates are local shorthand
    // over the same instance.
    val lookState = remember { mutableStateOf(InteriorLook()) }
    var look by lookState
    // Keyed on restoringPhoto, so each change of that flag creates a fresh holder set to false,
    // and the content treats the look as unloaded until the effect below finishes again.
    val loadedState = remember(restoringPhoto) { mutableStateOf(false) }
    var loaded by loadedState
    val pendingReceiptState = remember { mutableStateOf<InteriorReceipt?>(null) }
    val pendingReceipt by pendingReceiptState
    val pendingUnreadableState = remember { mutableStateOf(false) }
    val pendingUnreadable by pendingUnreadableState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val errorMessage by errorMessageState
    val resetState = remember { mutableStateOf(false) }
    var reset by resetState
    // This is the only flag kept with rememberSaveable, so an unacknowledged read-failure dialog
    // returns after the activity is recreated, while the other flags start over.
    val storeErrorState = rememberSaveable { mutableStateOf(false) }
    var storeError by storeErrorState
    // The same selection holder is used by the back handler, the warm canvas and the result
    // screen's back action, so all three act on one console panel.
    val panelState = rememberInteriorConsoleSelection()
    var panel by panelState
    val photoBusy = remember { mutableStateOf(false) }
    val workingState = remember { mutableStateOf(false) }
    val working by workingState
    val resultState = remember { mutableStateOf<InteriorResult?>(null) }
    var result by resultState
    val pendingPhoto = remember { mutableStateOf<InteriorPhoto?>(null) }
    val submitError = remember { mutableStateOf<String?>(null) }
    val cancelTarget = remember { mutableStateOf<String?>(null) }
    val studio = remember { mutableStateOf(studioStamp) }
    val scroll = rememberScrollState()
    val renderButtonFocus = remember { FocusRequester() }
    val renderWasBusy = remember { mutableStateOf(false) }
    val returnToRenderButtonState = remember { mutableStateOf(false) }
    var returnToRenderButton by returnToRenderButtonState
    // For example, with working false and a pending receipt present, blocking is true, and it
    // stays true until the receipt is cleared and the unreadable flag is false.
    val blocking = working || pendingReceipt != null || pendingUnreadable

    // The effect restarts whenever receipts or restoringPhoto changes; while a photo is still
    // being restored it returns at once, so loaded stays false and no pending receipt is restored
    // yet.
    LaunchedEffect(receipts, restoringPhoto) {
        if (restoringPhoto) return@LaunchedEffect
        try {
            // With a fixture, the store is not read and look keeps its current value unless
            // restorePending changes it.
            if (fixture == null) {
                // Only the load runs on the IO dispatcher; the assignment to look happens back in
                // the effect's context after withContext returns.
                look = withContext(Dispatchers.IO) {
                    loadInteriorLook(receipts = receipts, store = store)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            storeError = true
        }
        // Skipped when receipts is null. The helper gets the holders for the pending receipt, the
        // unreadable flag and the look, along with the current photo and onPhoto.
        receipts?.let { saved ->
            restorePending(
                onPhoto = onPhoto,
                receipts = saved,
                pendingReceipt = pendingReceiptState,
                look = lookState,
                pendingUnreadable = pendingUnreadableState,
                photo = photo
            )
        }
        // Set last, so the content sees loaded only after both the look load and the
        // pending-receipt restore have run.
        loaded = true
    }

    // Copied into a local value so the delegated property can be smart-cast to non-null for the
    // result screen.
    val shown = result
    if (shown != null) {
        // While a result is shown, the console branch is not composed, so its back handler and
        // focus effect are inactive. Going back selects the Kit panel and then clears the result,
        // which brings the console back.
        InteriorResultScreen(
            result = shown,
            handle = handle,
            api = client?.shared,
            onBack = {
                panel = panel.copy(panel = InteriorConsolePanel.Kit)
                result = null
            },
            modifier = modifier,
            fixtureShareLink = fixture?.shareLink
        )
    } else {
        // Back goes through the console selection holder, so the helper can change the panel
        // rather than always calling onBack.
        BackHandler {
            handleBackFromConsole(onBack = onBack, consoleSelection = panelState)
        }
        // Moves focus back to the render button once work has finished.
        LaunchedEffect(working, returnToRenderButton, pendingUnreadable) {
            // All three conditions must hold: focus also waits while the pending photo is
            // unreadable. The flag is cleared after the request, so focus moves once each time the
            // flag is set.
            if (!working && returnToRenderButton && !pendingUnreadable) {
                renderButtonFocus.requestFocus()
                returnToRenderButton = false
            }
        }
        // Compared with the shared layout threshold and passed to the warm canvas as large;
        // because it reads the current density, it updates when the user changes font scale.
        val large = LocalDensity.current.fontScale >= InUCarLayout.verticalFontScale
        // The lambda is only built here; renderWarmCanvas receives it as content and decides where
        // it is composed.
        val content: @Composable () -> Unit = {
            renderResultContent(
                photo = photo,
                api = client,
                fixture = fixture,
                loaded = loadedState,
                restoring = restoring,
                receipts = receipts,
                store = store,
                storeError = storeErrorState,
                offline = offline,
                sessionOffline = sessionOffline,
                service = service,
                onOpenProfile = onOpenProfile,
                studioStamp = studioStamp,
                haptic = haptic,
                scope = scope,
                handle = handle,
                onPhoto = onPhoto,
                requester = renderButtonFocus,
                pendingUnreadable = pendingUnreadableState,
                look = lookState,
                working = workingState,
                photoBusy = photoBusy,
                pendingReceipt = pendingReceiptState,
                studio = studio,
                renderPending = renderWasBusy,
                returnToRenderButton = returnToRenderButtonState,
                pendingPhoto = pendingPhoto,
                submitError = submitError,
                cancelTarget = cancelTarget,
                errorMessage = errorMessageState,
                result = resultState,
                showResetDialog = resetState
            )
        }
        // The canvas receiver is passed on as scope, so renderWarmCanvas lays out inside this
        // canvas.
        InUCarWarmCanvas(modifier = modifier.fillMaxSize()) {
            renderWarmCanvas(
                scope = this,
                scrollState = scroll,
                large = large,
                service = service,
                photo = photo,
                blocking = blocking,
                restoring = restoring,
                restoringPhoto = restoringPhoto,
                onPhoto = onPhoto,
                consoleSelection = panelState,
                fixture = fixture,
                receipts = receipts,
                store = store,
                storeError = storeErrorState,
                content = content,
                loaded = loadedState,
                pendingUnreadable = pendingUnreadableState,
                working = workingState,
                showResetDialog = resetState,
                photoBusy = photoBusy,
                pendingPhoto = pendingPhoto,
                submitError = submitError,
                cancelTarget = cancelTarget,
                look = lookState,
                onOpenProfile = onOpenProfile,
                studio = studio
            )
        }
    }

    // The dialogs are composed after the branch, so each can appear over either the result screen
    // or the console.
    if (reset) {
        // The key sent to resetWaiting is the pending receipt's key only when that receipt is
        // readable; if it is unreadable, or there is no receipt, the key is null.
        AlertDialog(
            onDismissRequest = { reset = false },
            title = {
                CompositionLocalProvider(LocalContentColor provides Ink) {
                    // The content-color provider and the explicit color both use Ink, so the title
                    // and anything reading LocalContentColor match.
                    Text(
                        stringResource(R.string.tryon_interior_reset_waiting_title),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = Ink
                    )
                }
            },
            text = {
                CompositionLocalProvider(LocalContentColor provides Ink) {
                    Text(
                        stringResource(R.string.tryon_interior_reset_waiting_body),
                        style = MaterialTheme.typography.bodyLarge,
                        color = Ink
                    )
                }
            },
            confirmButton = {
                InUCarButton(
                    text = stringResource(R.string.tryon_interior_reset_waiting),
                    onClick = {
                        resetWaiting(
                            service = service,
                            scope = scope,
                            working = workingState,
                            showReset = resetState,
                            errorMessage = errorMessageState,
                            pendingPhoto = pendingPhoto,
                            submitError = submitError,
                            cancelTarget = cancelTarget,
                            photo = photo,
                            onPhoto = onPhoto,
                            receipts = receipts,
                            pendingReceipt = pendingReceiptState,
                            look = lookState,
                            pendingUnreadable = pendingUnreadableState,
                            storeError = storeErrorState,
                            key = pendingReceipt?.takeIf { !pendingUnreadable }?.key
                        )
                    }
                )
            },
            dismissButton = {
                InUCarButton(
                    stringResource(R.string.tryon_cancel),
                    { reset = false },
                    style = InUCarButtonStyle.Text
                )
            }
        )
    }

    // Copied locally so that each action in the dialog receives the same message that was shown,
    // even if the state changes later.
    val failed = errorMessage
    if (failed != null) {
        // Dismissing by tapping outside or pressing back calls dismissError with the full set of
        // state, rather than only clearing the message.
        AlertDialog(
            onDismissRequest = {
                dismissError(
                    message = failed,
                    service = service,
                    scope = scope,
                    working = workingState,
                    showReset = resetState,
                    errorMessage = errorMessageState,
                    pendingPhoto = pendingPhoto,
                    submitError = submitError,
                    cancelTarget = cancelTarget,
                    photo = photo,
                    onPhoto = onPhoto,
                    receipts = receipts,
                    pendingReceipt = pendingReceiptState,
                    look = lookState,
                    pendingUnreadable = pendingUnreadableState,
                    storeError = storeErrorState
                )
            },
            title = {
                CompositionLocalProvider(LocalContentColor provides Ink) {
                    // The title and body use fixed string resources, so the failed message itself
                    // is not displayed and only reaches the action helpers.
                    Text(
                        stringResource(R.string.tryon_interior_error_title),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = Ink
                    )
                }
            },
            text = {
                CompositionLocalProvider(LocalContentColor provides Ink) {
                    Text(
                        stringResource(R.string.tryon_interior_error_body),
                        style = MaterialTheme.typography.bodyLarge,
                        color = Ink
                    )
                }
            },
            confirmButton = {
                InUCarButton(
                    stringResource(R.string.tryon_interior_resubmit),
                    {
                        // Resubmitting receives nearly the same inputs as the console content,
                        // including the offline flags, fixture and result holder, so it can start
                        // a new render from inside the dialog.
                        resubmitAction(
                            message = failed,
                            photo = photo,
                            offline = offline,
                            sessionOffline = sessionOffline,
                            service = service,
                            fixture = fixture,
                            onOpenProfile = onOpenProfile,
                            studioStamp = studioStamp,
                            haptic = haptic,
                            scope = scope,
                            pendingReceipt = pendingReceiptState,
                            restoring = restoring,
                            loaded = loadedState,
                            pendingUnreadable = pendingUnreadableState,
                            look = lookState,
                            working = workingState,
                            photoBusy = photoBusy,
                            receipts = receipts,
                            store = store,
                            storeError = storeErrorState,
                            studio = studio,
                            renderPending = renderWasBusy,
                            returnToRenderButton = returnToRenderButtonState,
                            pendingPhoto = pendingPhoto,
                            submitError = submitError,
                            cancelTarget = cancelTarget,
                            errorMessage = errorMessageState,
                            api = client,
                            handle = handle,
                            result = resultState,
                            onPhoto = onPhoto
                        )
                    }
                )
            },
            dismissButton = {
                InUCarButton(
                    stringResource(R.string.tryon_interior_cancel),
                    {
                        // Gets the same arguments as dismissError and differs only in the helper
                        // it calls.
                        cancelAction(
                            message = failed,
                            service = service,
                            scope = scope,
                            working = workingState,
                            showReset = resetState,
                            errorMessage = errorMessageState,
                            pendingPhoto = pendingPhoto,
                            submitError = submitError,
                            cancelTarget = cancelTarget,
                            photo = photo,
                            onPhoto = onPhoto,
                            receipts = receipts,
                            pendingReceipt = pendingReceiptState,
                            look = lookState,
                            pendingUnreadable = pendingUnreadableState,
                            storeError = storeErrorState
                        )
                    },
                    style = InUCarButtonStyle.Text
                )
            }
        )
    }

    // Only informational: dismissing and the button both clear the saved flag, and nothing is
    // retried.
    if (storeError) {
        AlertDialog(
            onDismissRequest = { storeError = false },
            title = {
                CompositionLocalProvider(LocalContentColor provides Ink) {
                    // Same layout as the other dialogs, with strings from the volna3 read-failure
                    // resources.
                    Text(
                        stringResource(R.string.volna3_interior_read_title),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = Ink
                    )
                }
            },
            text = {
                CompositionLocalProvider(LocalContentColor provides Ink) {
                    Text(
                        stringResource(R.string.volna3_interior_read_body),
                        style = MaterialTheme.typography.bodyLarge,
                        color = Ink
                    )
                }
            },
            confirmButton = {
                InUCarButton(
                    stringResource(R.string.volna3_interior_understood),
                    { storeError = false },
                    style = InUCarButtonStyle.Text
                )
            }
        )
    }
}
