/*
 * Renders account deletion from an AccountDeletionFlow: an entry button, a dialog for the steps
 * that need the user, and a full-screen pending state. These composables only read the flow's
 * step, busy, error and canClose fields. Each action is forwarded to an InUCarViewModel method
 * such as beginDeletion, requestDeletionCode, confirmEmailDeletion, retryDeletionCleanup,
 * closeDeletion or logout. While busy is true the action buttons are disabled. canClose gates the
 * cancel paths, and the Accepted dialog ignores outside dismissal entirely.
 */
package ru.rennono.inucar.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.account.AccountDeletionFlow
import ru.rennono.inucar.feature.account.DeletionPendingScreen
import ru.rennono.inucar.feature.account.DeletionStep
import ru.rennono.inucar.ui.ErrorText
import ru.rennono.inucar.ui.InUCarViewModel
import ru.rennono.inucar.ui.Screen
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarDialogTitle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

/** The settings entry that starts account deletion; offline it only explains why it can't. */
@Composable
internal fun ProfileDeleteAction(screen: Screen.Account, model: InUCarViewModel) {
    // In offline-local mode only the explanation text is shown, so beginDeletion cannot be reached
    // from this entry.
    if (screen.offlineLocal) {
        Text(stringResource(R.string.profil_offline_deletion))
        return
    }
    InUCarButton(
        stringResource(R.string.profil_delete_account),
        model::beginDeletion,
        Modifier.testTag("profile-delete-account"),
        style = InUCarButtonStyle.Danger,
    )
}

/**
 * The deletion dialog for the steps that need the user: the e-mail code, a Telegram error, and
 * the accepted request whose local cleanup failed.
 */
@Composable
internal fun ProfileDeletionDialog(deletion: AccountDeletionFlow, screen: Screen, model: InUCarViewModel) {
    // One guard is shared by back or outside-tap dismissal and the Cancel buttons. When canClose
    // is false the lambda does nothing, so that dismissal is dropped and not retried later.
    val dismiss = { if (deletion.canClose) model.closeDeletion() }
    // Email, Telegram and Accepted each get their own AlertDialog; Finalizing draws nothing here.
    when (val step = deletion.step) {
        is DeletionStep.Email -> AlertDialog(
            onDismissRequest = dismiss,
            title = { InUCarDialogTitle(stringResource(R.string.profil_delete_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    Text(stringResource(R.string.profil_delete_email_body, step.address))
                    // The email step has two phases keyed on step.response. While it is null, only
                    // the explanation and the send-code button show. Once a response exists, the
                    // code field appears and the confirm button replaces send.
                    if (step.response != null) {
                        OutlinedTextField(
                            value = step.code,
                            onValueChange = model::updateDeletionCode,
                            label = { Text(stringResource(R.string.profil_delete_code_label)) },
                            singleLine = true,
                            enabled = !deletion.busy,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.testTag("profile-delete-code"),
                        )
                    }
                    // The error line sits under the body in both phases, so a failed send and a
                    // failed confirm look the same.
                    deletion.error?.let { ErrorText(it) }
                }
            },
            confirmButton = {
                if (step.response == null) {
                    InUCarButton(stringResource(R.string.profil_delete_send_code), model::requestDeletionCode, enabled = !deletion.busy)
                } else {
                    // Confirm needs a non-blank code and no request in flight. A code of "   "
                    // keeps it disabled, and the number keyboard does not stop non-digit input.
                    InUCarButton(
                        stringResource(R.string.profil_delete_confirm),
                        model::confirmEmailDeletion,
                        style = InUCarButtonStyle.Danger,
                        enabled = !deletion.busy && step.code.isNotBlank(),
                    )
                }
            },
            dismissButton = {
                InUCarButton(stringResource(R.string.cancel), dismiss, style = InUCarButtonStyle.Text, enabled = deletion.canClose)
            },
        )
        // The Telegram step's confirm calls beginDeletion again, the same entry the profile button
        // uses.
        DeletionStep.Telegram -> AlertDialog(
            onDismissRequest = dismiss,
            title = { InUCarDialogTitle(stringResource(R.string.profil_delete_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    Text(stringResource(R.string.profil_delete_telegram_body))
                    deletion.error?.let { ErrorText(it) }
                }
            },
            confirmButton = {
                InUCarButton(stringResource(R.string.profil_delete_open_telegram), model::beginDeletion, enabled = !deletion.busy)
            },
            dismissButton = {
                InUCarButton(stringResource(R.string.cancel), dismiss, style = InUCarButtonStyle.Text, enabled = deletion.canClose)
            },
        )
        // onDismissRequest is empty, so back and outside taps cannot close this dialog; only its
        // buttons act.
        DeletionStep.Accepted -> AlertDialog(
            onDismissRequest = {},
            title = { InUCarDialogTitle(stringResource(R.string.profil_delete_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    // With no error, the text reports completion and offers Close through the
                    // canClose guard. With an error, it reports an accepted request and offers
                    // Retry of the local cleanup.
                    Text(stringResource(if (deletion.error == null) R.string.profil_delete_done else R.string.profil_delete_accepted))
                    deletion.error?.let { ErrorText(it) }
                }
            },
            confirmButton = {
                if (deletion.error == null) {
                    InUCarButton(stringResource(R.string.close), dismiss)
                } else {
                    InUCarButton(stringResource(R.string.retry), model::retryDeletionCleanup, enabled = !deletion.busy)
                }
            },
            dismissButton = {
                if (screen is Screen.Account) {
                    InUCarButton(stringResource(R.string.logout), model::logout, style = InUCarButtonStyle.Text, enabled = !deletion.busy)
                }
            },
        )
        // Finalizing shows no dialog; listing it keeps the when covering every step.
        DeletionStep.Finalizing -> Unit
    }
}

/** Replaces the whole shell while a deletion request is being prepared, awaited or sent. */
@Composable
internal fun ProfileDeletionPending(pending: DeletionPendingScreen, canClose: Boolean, model: InUCarViewModel) {
    Column(
        Modifier.fillMaxSize().padding(InUCarSpacing.pageInset).testTag("profile-deletion-pending"),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
    ) {
        InUCarState(
            InUCarStateKind.Loading,
            stringResource(
                when (pending) {
                    DeletionPendingScreen.Preparing -> R.string.profil_delete_preparing
                    DeletionPendingScreen.AwaitingTelegram -> R.string.profil_delete_waiting_telegram
                    DeletionPendingScreen.Submitting -> R.string.profil_delete_submitting
                },
            ),
        )
        // Only AwaitingTelegram gets a reopen button, and it calls reopenDeletionTelegram, not
        // beginDeletion.
        if (pending == DeletionPendingScreen.AwaitingTelegram) {
            InUCarButton(stringResource(R.string.profil_delete_open_telegram), model::reopenDeletionTelegram)
        }
        // Cancel appears only when the caller passes canClose true, and it then calls
        // closeDeletion directly.
        if (canClose) {
            InUCarButton(stringResource(R.string.cancel), model::closeDeletion, style = InUCarButtonStyle.Text)
        }
    }
}
