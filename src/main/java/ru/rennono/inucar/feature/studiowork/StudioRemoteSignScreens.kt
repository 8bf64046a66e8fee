/*
 * Renders the remote-signature block of a studio order: the work-order line shows the signing
 * status, and buttons let the user send, resend, cancel, reject or open the signing link.
 * StudioRemoteSignActions polls StudioWorkspaceState for the order's signature request only when
 * the storage mode is "server". It then picks the status text and the visible buttons from that
 * request, the client signature and the signature state. StudioSignatureLinkDialog hands the
 * current link to StudioOrderShareScreen, and label maps each signature state to a string
 * resource.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studiowork.clientorder.StudioOrderShareScreen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

@Composable
internal fun StudioRemoteSignActions(
    order: StudioOrder,
    state: StudioWorkspaceState,
    client: StudioSignature?,
    signatureState: StudioSignatureState,
    onSend: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val statusAvailable = state.storageMode == "server"
    // The effect restarts when the order id, storage mode or lifecycle changes. repeatOnLifecycle
    // cancels the loop below STARTED and restarts it on return, so a refresh runs at once and then
    // every 45 seconds while the screen is visible.
    LaunchedEffect(order.id, statusAvailable, lifecycle) {
        if (statusAvailable) {
            // Poll the remote signature status while the screen is started.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) {
                    state.refreshSignatureRequest(order.id)
                    delay(45_000)
                }
            }
        }
    }
    // Outside server mode the request is null, so the link, cancel and reject controls never
    // appear and the status falls back to the local signature or state label.
    val request = if (statusAvailable) state.signatureRequest(order.id) else null
    // Holds the id of the request whose link dialog is open, so the dialog survives configuration
    // changes; it is reset per order.
    var showLink by rememberSaveable(order.id) { mutableStateOf<String?>(null) }
    // Keyed on the request id as well, so a confirmation left open for one request is cleared when
    // a different request arrives.
    var confirmInvalid by rememberSaveable(order.id, request?.id) { mutableStateOf(false) }
    val editable = state.editable && !state.busy
    val bookSignature = client?.takeIf { signatureState == StudioSignatureState.Signed }
    val bookWaitsRemote = request != null && request.isWaitingForBook(client)
    val invalidRequest = if (statusAvailable) studioSignatureRejection(request, client, signatureState) else null
    // Branch order matters: "pending" wins whatever the signature state, while "changed" and
    // "expired" are only reported until the book is signed. An expired request on a Signed book
    // reaches the signed branch only if the book still waits for the remote signature, otherwise
    // status is null.
    val status = when {
        request == null -> null
        request.status == "pending" ->
            stringResource(R.string.sw_remote_sign_waiting, studioMoscowTime(request.expiresAt))

        request.status == "changed" && signatureState != StudioSignatureState.Signed ->
            stringResource(R.string.sw_remote_sign_changed)

        request.status == "expired" && signatureState != StudioSignatureState.Signed -> stringResource(
            R.string.sw_remote_sign_expired,
            studioMoscowTime(request.expiresAt),
        )

        bookWaitsRemote && request.signedAt != null -> stringResource(
            R.string.sw_remote_sign_signed,
            request.signerName.orEmpty(),
            studioMoscowTime(request.signedAt),
        )

        else -> null
    }
    // Without a request status, a signed client signature gives the signer and time; otherwise the
    // generic label of signatureState is shown.
    val book = status ?: bookSignature?.let {
        stringResource(R.string.sw_remote_sign_signed, it.signerName, studioMoscowTime(it.signedAt))
    } ?: stringResource(signatureState.label())
    LabeledText(R.string.sw_naryad, book)
    if (request?.signLink != null) {
        InUCarButton(
            text = stringResource(R.string.sw_remote_sign_link),
            style = InUCarButtonStyle.Text,
            enabled = !state.busy,
            onClick = { showLink = request.id },
        )
    }
    if (request?.status == "pending") {
        StudioDangerButton(
            text = stringResource(R.string.sw_remote_sign_cancel),
            enabled = editable,
            onClick = { state.cancelSignatureRequest(order.id) },
        )
    }
    // Shown while a request is pending, or when there is neither a signed book signature nor a
    // remotely signed request waiting for the book. The text reads resend for pending, expired or
    // changed requests.
    if (request?.status == "pending" || !(bookSignature != null || bookWaitsRemote)) {
        InUCarButton(
            text = stringResource(if (request?.status in listOf("pending", "expired", "changed")) R.string.sw_remote_sign_resend else R.string.sw_remote_sign_send),
            style = InUCarButtonStyle.Text,
            enabled = editable,
            onClick = onSend,
        )
    }
    if (invalidRequest != null) {
        InUCarButton(
            text = stringResource(R.string.sw_remote_sign_wrong),
            style = InUCarButtonStyle.Text,
            enabled = editable,
            onClick = { confirmInvalid = true },
        )
        // Confirming closes the dialog before rejecting; the confirm button stays disabled while
        // the workspace is busy or not editable.
        if (confirmInvalid) {
            AlertDialog(
                onDismissRequest = { confirmInvalid = false },
                title = { Text(stringResource(R.string.sw_remote_sign_reject_title, invalidRequest.name)) },
                text = { Text(stringResource(R.string.sw_remote_sign_reject_text)) },
                confirmButton = {
                    StudioDangerButton(
                        stringResource(R.string.sw_remote_sign_reject),
                        enabled = editable,
                        onClick = {
                            confirmInvalid = false
                            state.rejectSignatureRequest(order.id, invalidRequest.id)
                        },
                    )
                },
                dismissButton = {
                    InUCarButton(
                        stringResource(R.string.sw_cancel),
                        style = InUCarButtonStyle.Text,
                        onClick = { confirmInvalid = false },
                    )
                },
            )
        }
    }
    // The dialog shows only while the saved id matches the current request and that request still
    // has a link, so a replaced request hides it.
    showLink?.takeIf { it == request?.id && request?.signLink != null }?.let {
        StudioSignatureLinkDialog(order, request?.signLink ?: it, state) { showLink = null }
    }
}

@Composable
internal fun StudioSignatureLinkDialog(
    order: StudioOrder,
    link: String,
    state: StudioWorkspaceState,
    onDismiss: () -> Unit,
) {
    // onPublish returns the existing link rather than creating one, and revoking is delegated to
    // the workspace state.
    val context = LocalContext.current
    StudioOrderShareScreen(
        orderNumber = context.orderNumber(order),
        serverStorage = state.storageMode == "server",
        signingUrl = link,
        onPublish = { link },
        onRevoke = { state.revokeSignatureLink(order.id) },
        onClose = onDismiss,
    )
}

/**
 * The when has no else branch, so every StudioSignatureState value must map to a string here.
 */
fun StudioSignatureState.label(): Int = when (this) {
    StudioSignatureState.Unsigned -> R.string.sw_unsigned
    StudioSignatureState.Signed -> R.string.sw_signed
    StudioSignatureState.Outdated -> R.string.sw_outdated
    StudioSignatureState.MissingClient -> R.string.sw_sign_missing_client
    StudioSignatureState.MissingStudio -> R.string.sw_sign_missing_studio
}
