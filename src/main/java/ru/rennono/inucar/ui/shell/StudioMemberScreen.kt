/*
 * Renders a studio member's workspace and a separate notice dialog, both from one
 * StudioMemberState. The screen watches connectivity and calls mode.refresh once after
 * reconnecting. It allows work only when the book is confirmed, matches the member's role, and the
 * state is online, idle and free of network errors. The dialog shows either the join message or a
 * generic notice, with sign-in and cancel buttons only when a signIn callback is given.
 */
package ru.rennono.inucar.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.currentAppLanguage
import ru.rennono.inucar.feature.dossier.rememberVehicleCheckOffline
import ru.rennono.inucar.feature.studiowork.team.StudioMemberWorkspace
import ru.rennono.inucar.feature.studiowork.team.label
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle

@Composable
internal fun StudioMemberScreen(
    state: StudioMemberState,
    mode: StudioMemberMode,
    offlineLocal: Boolean = false,
    chat: @Composable () -> Unit = {},
) {
    // With no membership the screen draws nothing.
    val membership = state.membership ?: return
    val offline = rememberVehicleCheckOffline(offlineLocal)
    // Starting from the current offline value makes a screen opened offline still refresh once it
    // is back online.
    var pendingOnline by remember { mutableStateOf(offline) }
    // Refresh once the connection comes back after having been offline.
    LaunchedEffect(offline, state.loading) {
        when {
            offline -> pendingOnline = true
            // Keying on state.loading re-runs this when loading ends. For example, going offline
            // sets the flag; coming back while loading does nothing; when loading finishes, it
            // refreshes and clears the flag.
            pendingOnline && !state.loading -> {
                mode.refresh()
                pendingOnline = false
            }
        }
    }
    // A book for a different role, or one not yet confirmed, is treated as absent.
    val activeBook = state.book?.takeIf { state.confirmed && it.role == membership.role }
    val canWork = activeBook != null && !offline && !pendingOnline && !state.loading && state.error != R.string.profil_member_network
    BackHandler(onBack = mode::close)
    StudioMemberWorkspace(
        member = membership,
        book = activeBook,
        loading = state.loading,
        offline = offline,
        error = when {
            state.error == R.string.profil_member_payment_required && state.remainingRubles != null -> {
                stringResource(R.string.swb_member_payment_required, currentAppLanguage().rubles(state.remainingRubles))
            }
            state.error != null -> stringResource(state.error)
            !state.confirmed && !state.loading -> stringResource(R.string.profil_member_network)
            else -> null
        },
        canAdvance = canWork,
        onClose = mode::close,
        onRefresh = mode::refresh,
        onAdvance = { order -> if (canWork) activeBook?.let { mode.advance(membership, it, order) } },
        chat = chat,
    )
}

@Composable
internal fun StudioMemberNotice(
    state: StudioMemberState,
    dismiss: () -> Unit,
    signIn: (() -> Unit)? = null,
    cancelInvitation: () -> Unit = dismiss,
) {
    // A join result wins over a plain notice. With neither, no dialog is shown. The role label is
    // lowercased to fit inside the sentence.
    val message = state.joined?.let {
        stringResource(R.string.profil_member_joined, it.ownerStudioName, stringResource(it.role.label).lowercase())
    } ?: state.notice?.let { stringResource(it) } ?: return
    AlertDialog(
        onDismissRequest = if (signIn == null) dismiss else cancelInvitation,
        title = { Text(stringResource(R.string.profil_member_title)) },
        text = { Text(message, Modifier.semantics { liveRegion = LiveRegionMode.Polite }) },
        confirmButton = {
            if (signIn == null) InUCarButton(stringResource(R.string.profil_member_understood), dismiss, style = InUCarButtonStyle.Text)
            else InUCarButton(stringResource(R.string.swb_member_sign_in), signIn, style = InUCarButtonStyle.Text)
        },
        dismissButton = { if (signIn != null) InUCarButton(stringResource(R.string.cancel), cancelInvitation, style = InUCarButtonStyle.Text) },
    )
}
