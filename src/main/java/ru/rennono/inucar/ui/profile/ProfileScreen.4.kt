/*
 * Builds the profile content for a guest who has not signed in. It emits its children one after
 * another without a layout of its own, so the caller's container decides how they are stacked. The
 * order is: status line, screen error, the local-use option, a sign-in block chosen by the current
 * auth step, then guide and notification rows, notes and the privacy and contacts cards. Sign-in
 * actions call into the view model or the supplied callbacks, and this composable keeps no state
 * of its own.
 */
package ru.rennono.inucar.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.rememberTelegramAvailability
import ru.rennono.inucar.ui.AuthStep
import ru.rennono.inucar.ui.ErrorText
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.SignInState
import ru.rennono.inucar.ui.TelegramSignInStatus
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarType

// Guest profile screen: sign-in actions, the Telegram status, menu rows and the preview note.
@Composable
private fun GuestProfile(
    screen: Screen.Guest,
    model: InUCarViewModel,
    signIn: SignInState?,
    onStartTelegram: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenNotifications: () -> Unit
) {
    // Read once and used twice: passed to the Telegram status card and used to decide whether the
    // Telegram button appears.
    val telegramAvailable = rememberTelegramAvailability()
    ProfileStatus(R.string.profil_guest_status)
    // This is the screen-level error and is always shown when present. The sign-in error is
    // separate and shows only in the default branch below.
    screen.error?.let { ErrorText(it) }
    ContinueLocally(model)
    // A null signIn gives a null step and falls to else, so a guest with no sign-in in progress
    // sees the buttons. Any step other than the two named ones also falls through.
    when (signIn?.step) {
        AuthStep.PreparingTelegram -> {
            InUCarState(InUCarStateKind.Loading, stringResource(R.string.profil_telegram_prepare))
        }

        // Reaching this branch means signIn is non-null, because a null signIn yields a null step
        // rather than Telegram.
        AuthStep.Telegram -> InUCarCard(Modifier.fillMaxWidth()) {
            TelegramSignInStatus(signIn.busy, model, telegramAvailable)
        }

        else -> Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
            horizontalAlignment = Alignment.Start
        ) {
            InUCarButton(
                text = stringResource(R.string.profil_email_sign_in),
                onClick = model::openEmailSignIn
            )
            // When Telegram is unavailable, email remains the only sign-in button offered here.
            if (telegramAvailable) {
                InUCarButton(
                    text = stringResource(R.string.sign_in_telegram),
                    onClick = onStartTelegram,
                    style = InUCarButtonStyle.Secondary
                )
            }
            // Only this branch shows signIn.error, so an error set during either Telegram step
            // appears only after the step leaves those states.
            signIn?.error?.let { ErrorText(it) }
        }
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        ProfileMenuRow(
            title = stringResource(profileGuideTitle(premium = false)),
            summary = stringResource(R.string.profil_guide_summary),
            onClick = onOpenGuide
        )
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        ProfileMenuRow(
            title = stringResource(R.string.profil_notifications),
            onClick = onOpenNotifications
        )
    }
    ProfileNote(R.string.profil_guest_footnote)
    // The visible preview note is replaced by a spoken variant for accessibility services.
    val previewNote = stringResource(R.string.profil_visual_preview_note)
    // The spoken string takes the visible note as a format argument, so screen readers still hear
    // its full text.
    val previewSpoken = stringResource(R.string.profil_visual_preview_spoken, previewNote)
    Text(
        text = previewNote,
        modifier = Modifier.clearAndSetSemantics { contentDescription = previewSpoken },
        color = InUCarPalette.secondaryText,
        style = InUCarType.support
    )
    InUCarCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.profil_privacy))
    }
    InUCarCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.profil_contacts))
    }
}
