/*
 * Renders the conditions step: a card with the conditions question, and, once the notice has a
 * check result, a result card plus the actions that result allows. Changes made here go out as new
 * EuroNotice copies through edit, while official and paper are invoked unchanged. Two saveable
 * flags drive confirmation dialogs. A dialog is drawn only while enabled is true, so a raised flag
 * survives disabling and recreation and shows again later.
 */
package ru.rennono.inucar.feature.europrotocol

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * The caller owns the notice; enabled gates each action, the photo toggle and both dialogs shown
 * here.
 */
@Composable
internal fun EuroConditionsForm(
    notice: EuroNotice,
    enabled: Boolean,
    edit: (EuroNotice) -> Unit,
    official: () -> Unit,
    paper: () -> Unit,
) {
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val conditions = notice.conditions
    // Saved across recreation; the dialog's dismiss and confirm set it back to false, and while it
    // is true and enabled the disagreement dialog is shown.
    var disagree by rememberSaveable { mutableStateOf(false) }
    // A "yes" to the two-vehicles question waits for its own confirmation.
    val pendingTwoVehicle = rememberSaveable { mutableStateOf(false) }

    // Hands edit the notice returned by notice.answer for the given conditions; nothing is kept
    // locally, so the form updates only when the caller feeds the new notice back in.
    fun answer(conditions: EuroConditions) {
        edit(notice.answer(conditions))
    }

    // Closes the disagreement dialog and stores the chosen answer.
    fun confirm(disagreement: Boolean) {
        disagree = false
        if (disagreement) answer(notice.conditions.copy(disagreement = true))
        else answer(notice.conditions.copy(disagreement = false))
    }

    InUCarCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.europrotocol_conditions_question), style = InUCarType.section)
        EuroConditionsFormContent(conditions, enabled, edit, notice, pendingTwoVehicle)
    }
    // The flag is passed as a MutableState object rather than a delegated var, so
    // EuroConditionsFormContent and EuroConditionsFormConfirm can both set it. Tapping outside
    // clears it without answering.
    if (pendingTwoVehicle.value && enabled) AlertDialog({ pendingTwoVehicle.value = false }, title = {
        Text(stringResource(R.string.europrotocol_b_two_vehicles))
    }, confirmButton = {
        EuroTextAction(R.string.europrotocol_yes) { EuroConditionsFormConfirm(edit, notice, pendingTwoVehicle, true) }
    }, dismissButton = {
        EuroTextAction(R.string.europrotocol_no) { EuroConditionsFormConfirm(edit, notice, pendingTwoVehicle, false) }
    })
    if (disagree && enabled)AlertDialog({ disagree = false }, title = {
        Text(stringResource(R.string.europrotocol_disagreement_title))
    }, confirmButton = {
        EuroTextAction(R.string.europrotocol_yes) {
            confirm(true)
        }
    }, dismissButton = {
        EuroTextAction(R.string.europrotocol_no) {
            confirm(false)
        }
    })
    val result = notice.checkResult
    // The disagreement flag is nullable, and only an explicit true counts, so null and false give
    // the same result card and both hide the photo switch below.
    if (result != EuroCheckResult.Pending)EuroResultCard(result, false, conditions.disagreement == true)
    when (result) {
        EuroCheckResult.Pending -> Unit

        EuroCheckResult.Police -> Unit

        // ACTION_DIAL only opens the dialer with 112 filled in; the user still has to place the
        // call.
        EuroCheckResult.Emergency -> EuroAction(R.string.europrotocol_dial, enabled = enabled) {
            openEuroIntent(
                context,
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"))
            )
        }

        EuroCheckResult.NeedsPhotos, EuroCheckResult.Ready -> {
            EuroAction(R.string.europrotocol_official_start, enabled = enabled, action = official)
            // The whole row is the toggleable target at minimum touch height, so tapping the label
            // flips officialPhotos too.
            if (conditions.disagreement == true)Row(
                Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = InUCarLayout.minimumTarget)
                    .toggleable(
                        value = notice.officialPhotos,
                        enabled = enabled,
                        role = Role.Switch
                    ) { value ->
                        feedback.performHapticFeedback(if (value) HapticFeedbackType.ToggleOn else HapticFeedbackType.GestureEnd)
                        // Writes the new value through edit after the haptic tick: ToggleOn plays
                        // when switching on, GestureEnd when switching off.
                        edit(notice.copy(officialPhotos = value))
                    },
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.europrotocol_photo_confirm),
                    Modifier.weight(1f),
                    style = InUCarType.body
                )
                // onCheckedChange is null, so the Switch only mirrors the state and a tap is
                // handled once, by the row's toggleable.
                Switch(notice.officialPhotos, null, enabled = enabled)
            }
            if (conditions.disagreement == true)EuroSupportingText(R.string.europrotocol_photo_required)
            // Paper is shown for both results but is clickable only on Ready; with NeedsPhotos it
            // stays visible and disabled even when the form is enabled.
            EuroAction(R.string.europrotocol_b_paper, enabled && result == EuroCheckResult.Ready, false, paper)
        }
    }
}
