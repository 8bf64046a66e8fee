/*
 * Renders the Europrotocol conditions form as yes/no questions and feeds each answer back into the
 * notice draft through the update callback. Most answers copy the conditions with one field
 * changed and pass them to draft.answer. A "yes" to the two-vehicle question only sets
 * pendingTwoVehicle; EuroConditionsFormConfirm later clears that flag and applies the choice
 * through confirmTwoVehicles. The vehicle-damage question is shown only while
 * conditions.needsVehicleDamageAnswer is true.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun ColumnScope.EuroConditionsFormContent(
    conditions: EuroConditions,
    enabled: Boolean,
    update: ((EuroNotice) -> Unit),
    draft: EuroNotice,
    pendingTwoVehicle: MutableState<Boolean>
) {
    EuroCheckQuestion(R.string.europrotocol_b_injuries, conditions.injuries, enabled) {
        EuroConditionsFormAnswer(update, draft, conditions.copy(injuries = it))
    }
    EuroQuestionDivider()
    EuroCheckQuestion(R.string.europrotocol_b_two_vehicles, conditions.twoVehicles, enabled) { value ->
        // A "yes" is only stored after a separate confirmation
        if (value) pendingTwoVehicle.value = true else EuroConditionsFormAnswer(update, draft, conditions.copy(twoVehicles = false))
    }
    // Unlike the other questions, this answer is written through draft.confirmTwoVehicles rather
    // than answer, the same path the two-vehicle confirmation uses.
    if (conditions.needsVehicleDamageAnswer) {
        EuroQuestionDivider()
        EuroCheckQuestion(R.string.europrotocol_only_vehicles, conditions.onlyVehiclesDamaged, enabled) { value ->
            update(draft.confirmTwoVehicles(value))
        }
    }
    EuroQuestionDivider()
    EuroCheckQuestion(R.string.europrotocol_b_insured, conditions.bothInsured, enabled) {
        EuroConditionsFormAnswer(update, draft, conditions.copy(bothInsured = it))
    }
    EuroQuestionDivider()
    EuroCheckQuestion(R.string.europrotocol_b_disagree, conditions.disagreement, enabled) {
        EuroConditionsFormAnswer(update, draft, conditions.copy(disagreement = it))
    }
}

/**
 * Clears the pending flag before applying the choice, so the confirmation ends whether the user
 * picks yes or no.
 */
internal fun EuroConditionsFormConfirm(update: ((EuroNotice) -> Unit), draft: EuroNotice, pendingTwoVehicle: MutableState<Boolean>, value: Boolean) {
    pendingTwoVehicle.value = false
    update(draft.confirmTwoVehicles(value))
}


@Composable
private fun EuroCheckQuestion(
    @StringRes label: Int,
    value: Boolean?,
    enabled: Boolean,
    onChange: (Boolean) -> Unit
) {
    // Resolved once here because the same text is both shown in the row and handed to each chip.
    val labelText = stringResource(label)
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = InUCarSpacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = labelText,
            style = InUCarType.body,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(end = InUCarSpacing.s)
                .semantics { hideFromAccessibility() }
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .selectableGroup()
        ) {
            // For a null value both value == true and value == false are false, so an unanswered
            // question shows neither chip selected.
            EuroAnswerChip(labelText, R.string.europrotocol_yes, value == true, enabled) { onChange(true) }
            EuroAnswerChip(labelText, R.string.europrotocol_no, value == false, enabled) { onChange(false) }
        }
    }
}

// Stores the changed answers in the notice.
private fun EuroConditionsFormAnswer(update: (EuroNotice) -> Unit, draft: EuroNotice, conditions: EuroConditions) {
    update(draft.answer(conditions))
}
