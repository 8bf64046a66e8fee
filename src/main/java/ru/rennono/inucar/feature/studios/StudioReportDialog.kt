/*
 * Shows a dialog where a signed-in user picks a reason, writes a comment and sends a report about
 * one studio, then shows a confirmation. Sending runs in the composition's coroutine scope. It
 * goes through the supplied report-session wrapper when one is given, or otherwise uses a token
 * fetched directly. HTTP and IO failures become a string resource through studioReportFailure. The
 * sending flag controls dismissal, the buttons and the inputs.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import java.io.IOException

import kotlinx.coroutines.launch

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

/** Dialog for reporting a studio; only signed-in users can send a report. */
@Composable
internal fun StudioReportDialog(
    studioId: String,
    signedIn: Boolean,
    api: StudiosApi,
    accessToken: suspend () -> String?,
    withReportSession: (suspend (suspend (accessToken: String) -> Unit) -> Unit)?,
    onDismiss: () -> Unit,
) {
    var reason by rememberSaveable { mutableStateOf(StudioReportReason.Spam) }
    var comment by rememberSaveable { mutableStateOf("") }
    // Kept with remember rather than rememberSaveable, so it starts again as false after
    // recreation, while reason, comment, sent and error are restored.
    var sending by remember { mutableStateOf(false) }
    var sent by rememberSaveable { mutableStateOf(false) }
    // Holds a string resource id to display, or null when there is no message.
    var error by rememberSaveable { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    // The dialog cannot be dismissed while a report is being sent.
    val dismiss = remember(onDismiss) { { if (!sending) onDismiss() } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            if (sent) {
                // Calls onDismiss directly; this branch is only reached after success, when
                // sending is already false.
                InUCarButton(stringResource(R.string.studios_done), onDismiss, style = InUCarButtonStyle.Text)
            } else if (sending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(InUCarSpacing.xxl),
                    color = InUCarPalette.gold,
                    trackColor = InUCarPalette.pressed,
                )
            } else if (signedIn) {
                InUCarButton(
                    stringResource(R.string.studios_send),
                    {
                        // Set before launching, so the next recomposition swaps this button for
                        // the spinner and a second tap cannot start another request.
                        sending = true
                        error = null
                        scope.launch {
                            try {
                                // Reads reason and comment when invoked; the inputs are disabled
                                // while sending, so they stay the same during the request.
                                val send: suspend (String) -> Unit = { token ->
                                    api.report(studioId, reason, comment, token)
                                }
                                // With a session wrapper, the wrapper supplies the token itself
                                // and accessToken is never called.
                                if (withReportSession != null) {
                                    withReportSession(send)
                                } else {
                                    // A missing token is treated as status 401, so the user sees
                                    // the session message instead of a generic failure.
                                    send(accessToken() ?: throw StudiosHttpException(401))
                                }
                                // Reached only if send returns normally; exception types other
                                // than the two caught below propagate out of the launched
                                // coroutine.
                                sent = true
                            } catch (e: StudiosHttpException) {
                                error = studioReportFailure(e.status)
                            } catch (_: IOException) {
                                error = R.string.studios_report_failed
                            } finally {
                                // Runs on success and on both caught failures, giving back the
                                // inputs, the buttons and dismissal.
                                sending = false
                            }
                        }
                    },
                )
            }
        },
        dismissButton = {
            if (!sent && !sending) {
                InUCarButton(
                    stringResource(R.string.studios_cancel),
                    onDismiss,
                    style = InUCarButtonStyle.Text,
                    enabled = !sending,
                )
            }
        },
        title = { Text(stringResource(R.string.studios_report_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                if (sent) {
                    Text(stringResource(R.string.studios_report_sent))
                } else if (!signedIn) {
                    // Signed-out users see only this prompt; the confirm slot also shows no send
                    // button because its signedIn branch is false.
                    Text(stringResource(R.string.studios_report_sign_in))
                } else {
                    // Remembered without keys so one lambda instance is reused; it writes through
                    // the state delegate, so it never holds an old value.
                    val onReasonChange = remember { { selected: StudioReportReason -> reason = selected } }
                    StudioChoiceMenu(
                        label = R.string.studios_report_reason,
                        options = StudioReportReason.entries,
                        selection = reason,
                        title = StudioReportReason::label,
                        onSelect = onReasonChange,
                        enabled = !sending,
                    )
                    val currentComment = comment
                    // Each edit is passed through codePointPrefix(500) before it is stored, and
                    // the field displays the stored value, not the raw input.
                    val onCommentChange = remember { { input: String -> comment = input.codePointPrefix(500) } }
                    OutlinedTextField(
                        value = currentComment,
                        onValueChange = onCommentChange,
                        enabled = !sending,
                        label = { Text(stringResource(R.string.studios_report_comment)) },
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 4,
                    )
                    // The error appears only in the signed-in, unsent branch, below the inputs.
                    error?.let { InUCarState(InUCarStateKind.Error, stringResource(it)) }
                }
            }
        },
    )
}

/**
 * For example, 401 (including a missing token) and 410 give the session message, 429 gives the
 * rate-limit message, and 500 falls through to the generic failure.
 */
internal fun studioReportFailure(status: Int): Int =
    when (status) {
        401, 410 -> R.string.studios_report_session
        429 -> R.string.studios_report_rate_limit
        else -> R.string.studios_report_failed
    }
