/*
 * Shows a full-screen dialog for one order's link. In signing mode it displays the given
 * signingUrl; otherwise, when server storage is on, it publishes a share link through onPublish as
 * soon as it opens. Local state holds the current URL, loading, revoked, copied, a pending revoke
 * confirmation and an error string resource. requestLink and the revoke confirmation each set
 * loading around a suspend call and map failures to messages through studioShareError or
 * studioSigningError. isValidShare checks every URL with StudioLinkParser before it is kept or
 * shown.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.StudioCard
import ru.rennono.inucar.feature.studiowork.StudioDangerButton
import ru.rennono.inucar.feature.studiowork.StudioLinkFailure
import ru.rennono.inucar.feature.studiowork.StudioOrderPage
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/** Full-screen dialog that publishes, shows, shares and revokes the link of one order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioOrderShareScreen(
    orderNumber: String,
    serverStorage: Boolean,
    signingUrl: String? = null,
    onPublish: suspend () -> String,
    onRevoke: suspend () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the running effect and launched coroutines call the latest
    // onPublish and onClose without restarting the effect when the caller passes new lambdas.
    val currentPublish by rememberUpdatedState(onPublish)
    val currentClose by rememberUpdatedState(onClose)
    // Signing mode depends only on whether signingUrl is given. In that mode nothing is published,
    // and the retry and new-link buttons are hidden.
    val signing = signingUrl != null
    // Keyed on orderNumber and signingUrl, so a different order or signing link resets the shown
    // URL. Outside signing mode it starts as null.
    var shareUrl by remember(orderNumber, signingUrl) { mutableStateOf(signingUrl) }
    var loading by remember { mutableStateOf(false) }
    // Saveable, so after a configuration change a revoked link stays revoked and the effect does
    // not publish a new one. shareUrl itself is not saved and starts over.
    var revoked by rememberSaveable(orderNumber) { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var confirmRevoke by remember { mutableStateOf(false) }
    var shareError by remember { mutableStateOf<Int?>(null) }

    suspend fun requestLink() {
        // Skips the call when storage is off, in signing mode, or while a call is running, so
        // repeated taps cannot start two publishes.
        if (!serverStorage || signing || loading) return
        loading = true
        shareError = null
        try {
            // If the parser rejects the returned URL, require throws IllegalArgumentException.
            // That exception has no HTTP status, so studioShareError maps it to the generic link
            // error.
            val url = currentPublish().also { require(isValidShare(signing, it)) }
            // A successful publish clears revoked, so the link view replaces the revoked message.
            shareUrl = url; revoked = false
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it propagates and is not shown as a share error.
            throw error
        } catch (error: Exception) {
            shareError = studioShareError(error)
        } finally {
            // Runs on success, failure and cancellation, so the buttons are never left disabled.
            loading = false
        }
    }

    // Restarts when storage, order or signing link change. It asks for a link only when none is
    // held and the user has not revoked one.
    LaunchedEffect(serverStorage, orderNumber, signingUrl) {
        if (shareUrl == null && !revoked) requestLink()
    }

    // Turning off the platform default width lets the Surface below fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = InUCarPalette.canvas, contentColor = InUCarPalette.primaryText) {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text(stringResource(R.string.swb_order_link_title)) },
                        actions = { InUCarButton(stringResource(R.string.swb_done), onClick = onClose, style = InUCarButtonStyle.Text) },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = InUCarPalette.elevated),
                    )
                },
            ) { padding ->
                StudioOrderPage(Modifier.padding(padding)) {
                    StudioCard {
                        Text(orderNumber, style = InUCarType.dataMedium, color = InUCarPalette.gold)
                        // The held URL is checked again at display time. An invalid value falls
                        // through to the later branches as if no URL existed.
                        val url = shareUrl?.takeIf { isValidShare(signing, it) }
                        when {
                            // The branches are tested in order. An existing URL wins over loading,
                            // so a revoke in progress disables the buttons instead of hiding the
                            // link.
                            !serverStorage -> InUCarState(InUCarStateKind.Empty, stringResource(R.string.swb_order_link_server))
                            url != null -> {
                                StudioOrderQr(url)
                                SelectionContainer { Text(url, style = InUCarType.support, color = InUCarPalette.gold) }
                                Text(
                                    inUCarBrandText(stringResource(if (signing) R.string.swb_sign_link_warning else R.string.swb_order_link_hint)),
                                    style = InUCarType.support,
                                    color = InUCarPalette.secondaryText,
                                )
                                // Sends through the system chooser. The body is the formatted
                                // string with orderNumber, then a newline, then the URL.
                                InUCarButton(
                                    stringResource(R.string.swb_send),
                                    onClick = {
                                        val body = context.getString(
                                            if (signing) R.string.swb_sign_link_share else R.string.swb_order_link_share,
                                            orderNumber,
                                        ) + "\n" + url
                                        val chooser = Intent(Intent.ACTION_SEND).setType("text/plain")
                                            .putExtra(Intent.EXTRA_SUBJECT, orderNumber)
                                            .putExtra(Intent.EXTRA_TEXT, body)
                                        try {
                                            // When no app can take the intent, the failure is
                                            // shown as an error under the link instead of
                                            // crashing.
                                            context.startActivity(Intent.createChooser(chooser, null))
                                        } catch (error: ActivityNotFoundException) {
                                            shareError = R.string.swb_share_unavailable
                                        }
                                    },
                                    enabled = !loading,
                                )
                                // copied is reset only after a revoke, so the label keeps saying
                                // copied until then.
                                InUCarButton(
                                    stringResource(if (copied) R.string.swb_copied else R.string.swb_copy),
                                    onClick = {
                                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                                            ClipData.newPlainText(context.getString(R.string.swb_order_link), url),
                                        )
                                        copied = true
                                    },
                                    enabled = !loading,
                                    style = InUCarButtonStyle.Secondary,
                                )
                                // Revoking needs a second confirmation in the AlertDialog below.
                                StudioDangerButton(
                                    text = stringResource(R.string.swb_order_link_revoke),
                                    onClick = { confirmRevoke = true }, enabled = !loading,
                                )
                            }
                            // Reached only when no valid URL is held, for example during the first
                            // publish.
                            loading -> InUCarState(InUCarStateKind.Loading, stringResource(R.string.swb_order_link_loading))
                            revoked -> {
                                InUCarState(InUCarStateKind.Empty, stringResource(if (signing) R.string.swb_sign_closed else R.string.swb_order_link_revoked))
                                // Signing links cannot be issued again from this screen, so only
                                // order links offer a new one.
                                if (!signing) InUCarButton(stringResource(R.string.swb_order_link_new), onClick = { scope.launch { requestLink() } })
                            }
                            // A 403 from the server offers no retry.
                            shareError != R.string.swb_order_link_server && !signing ->
                                InUCarButton(
                                    stringResource(R.string.swb_try_again),
                                    onClick = { scope.launch { requestLink() } },
                                )
                            // In signing mode the retry branch is skipped. Without a valid URL,
                            // for example after a 403 mapped to the server message, the closed
                            // message is shown.
                            signing -> InUCarState(InUCarStateKind.Empty, stringResource(R.string.swb_sign_closed))
                        }
                        // Shown under whichever branch was drawn, so a share failure appears below
                        // a still-valid link.
                        shareError?.let { InUCarState(InUCarStateKind.Error, stringResource(it)) }
                    }
                }
            }
        }
    }
    // Composed outside the full-screen Dialog, so it opens as its own window on top of it.
    if (confirmRevoke) {
        AlertDialog(
            onDismissRequest = { confirmRevoke = false },
            confirmButton = {
                StudioDangerButton(
                    stringResource(R.string.swb_order_link_revoke_confirm),
                    onClick = {
                        confirmRevoke = false; loading = true; shareError = null
                        scope.launch {
                            try {
                                onRevoke()
                                shareUrl = null; revoked = true; copied = false
                                // A revoked signing link ends the screen's purpose, so it closes
                                // through the latest onClose.
                                if (signing) currentClose()
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                // Signing failures have their own mapping. Order-link failures use
                                // the same messages as publishing.
                                shareError = if (signing) studioSigningError(error) else studioShareError(error)
                            } finally {
                                loading = false
                            }
                        }
                    },
                )
            },
            dismissButton = { InUCarButton(stringResource(R.string.swb_cancel), onClick = { confirmRevoke = false }, style = InUCarButtonStyle.Text) },
            title = { Text(inUCarBrandText(stringResource(R.string.swb_order_link_revoke))) },
            text = { Text(stringResource(if (signing) R.string.swb_sign_link_revoke_detail else R.string.swb_order_link_revoke_detail)) },
        )
    }
}

/**
 * A link is accepted only when StudioLinkParser.shareOrder returns non-null for the current mode.
 */
private fun isValidShare(signing: Boolean, value: String): Boolean =
    StudioLinkParser.shareOrder(value, signing) != null

/**
 * Takes the status from StudioHttpError first, then from StudioLinkFailure. Any other exception
 * gives null and the generic message. For example, StudioLinkFailure with 429 gives the rate
 * message, and 410 is treated like 401.
 */
internal fun studioShareError(error: Exception): Int = when ((error as? StudioHttpError)?.status ?: (error as? StudioLinkFailure)?.status) {
    401, 410 -> R.string.swb_order_link_login
    403 -> R.string.swb_order_link_server
    429 -> R.string.swb_order_link_rate
    else -> R.string.swb_order_link_error
}
