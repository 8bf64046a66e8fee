/*
 * Builds the feedback card for an interior try-on issue, plus a coroutine scope tied to a
 * session's lifetime. InteriorFeedback turns the issue into localized text and shows it in a card.
 * For failures it also uses the reason and refund flag, and quota issues add action buttons.
 * rememberInteriorSessionScope links the composition scope to the handle's lifetime job and
 * unlinks it when the handle changes or the composable leaves composition.
 */
package ru.rennono.inucar.feature.tryon.interior

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import ru.rennono.inucar.R
import ru.rennono.inucar.data.SessionHandle
import ru.rennono.inucar.feature.tryon.TryOnAllowance
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

@Composable
internal fun InteriorFeedback(
    issue: InteriorIssue,
    failure: InteriorFailure?,
    studioStamp: Boolean,
    allowance: TryOnAllowance?,
    onOpenProfile: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val message = when (issue) {
        InteriorIssue.Disabled -> stringResource(R.string.volna3_interior_disabled)
        InteriorIssue.Selection -> stringResource(R.string.volna3_interior_invalid_selection)
        InteriorIssue.Photo -> stringResource(R.string.volna3_interior_invalid_photo)
        InteriorIssue.Expired -> stringResource(R.string.volna3_interior_expired)
        InteriorIssue.Processing -> stringResource(R.string.volna3_interior_processing)
        InteriorIssue.Quota -> stringResource(R.string.volna3_interior_quota)
        InteriorIssue.Busy -> stringResource(R.string.volna3_interior_busy)
        InteriorIssue.Unavailable -> stringResource(R.string.volna3_interior_unavailable)
        InteriorIssue.Offline, InteriorIssue.Unknown -> stringResource(R.string.volna3_interior_unknown)
        InteriorIssue.SignIn -> stringResource(R.string.volna3_interior_sign_in)
        // Only Failed reads failure. A null failure or an unlisted reason falls to the generic
        // text, so a reason of "timeout" shows volna3_interior_render_failure.
        InteriorIssue.Failed -> when (failure?.reason) {
            "moderation_blocked" -> stringResource(R.string.volna3_interior_moderation_failure)
            "quality_rejected" -> stringResource(R.string.volna3_interior_quality_failure)
            "source_rejected" -> stringResource(R.string.volna3_interior_source_failure)
            else -> stringResource(R.string.volna3_interior_render_failure)
        }
    }
    // For Failed, the refund status and a retry hint are joined by a space, and a null failure
    // counts as not refunded. Every other issue has no supporting text.
    val supporting = if (issue == InteriorIssue.Failed) stringResource(
        if (failure?.refunded == true) R.string.volna3_interior_refunded
        else R.string.volna3_interior_not_refunded,
    ) + " " + stringResource(R.string.volna3_interior_try_again) else null
    InUCarCard(modifier.fillMaxWidth().testTag("interior-try-on-message")) {
        // Offline gets the offline visual kind even though its message text is shared with
        // Unknown.
        InUCarState(
            if (issue == InteriorIssue.Offline) InUCarStateKind.Offline else InUCarStateKind.Error,
            message,
            message = supporting,
        )
        // With a quota issue, the daily-exhausted caption and invite button appear only when
        // studioStamp is false, but the profile button shows either way.
        if (issue == InteriorIssue.Quota) {
            if (!studioStamp) {
                InteriorCaption(stringResource(R.string.tryon_daily_exhausted))
                // The invite button needs a non-null allowance with a validInvite. Its click
                // lambda is remembered per invite and context, so it is not rebuilt on each
                // recomposition.
                allowance?.validInvite?.let { invite ->
                    InUCarButton(
                        stringResource(R.string.tryon_invite_action),
                        remember(invite, context) {
                            {
                                val send = Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, invite)
                                // A chooser with no title lets the user pick any app that accepts
                                // plain text.
                                context.startActivity(Intent.createChooser(send, null))
                            }
                        },
                        style = InUCarButtonStyle.Text,
                    )
                }
            }
            InUCarButton(
                stringResource(R.string.volna3_interior_open_profile),
                onOpenProfile,
                style = InUCarButtonStyle.Text,
            )
        }
    }
}

// The returned scope is cancelled once the session's lifetime job completes.
@Composable
fun rememberInteriorSessionScope(handle: SessionHandle?): CoroutineScope {
    val scope = rememberCoroutineScope()
    // Keying on handle disposes the old registration, so a replaced handle's completion cannot
    // cancel this scope. If the lifetime job has already completed, invokeOnCompletion runs the
    // handler at once. A null handle or lifetime registers nothing.
    DisposableEffect(handle, scope) {
        val registration = handle?.lifetime?.invokeOnCompletion { scope.cancel() }
        onDispose { registration?.dispose() }
    }
    return scope
}
