/*
 * Renders the vehicle editor's plate field and an optional registration field, both built on one
 * shared single-line outlined text field. PlateAndRegistration reads each field's text from values
 * by VehicleField ordinal, so values must follow enum order, and it reports edits through
 * setField. Next on the keyboard moves focus from plate to registration, and Done on the last
 * visible field calls finish.
 */
package ru.rennono.inucar.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

@Composable
internal fun PlateAndRegistration(
    values: List<String>,
    enabled: Boolean,
    showsRegistration: Boolean,
    plateFocus: FocusRequester,
    registrationFocus: FocusRequester,
    finish: () -> Unit,
    setField: (VehicleField, String) -> Unit,
) {
    // The plate's keyboard action depends on whether a registration field follows: Next moves
    // focus to registrationFocus, otherwise Done calls finish.
    EditorField(
        field = VehicleField.Plate,
        value = values[VehicleField.Plate.ordinal],
        enabled = enabled,
        modifier = Modifier.focusRequester(plateFocus),
        imeAction = if (showsRegistration) ImeAction.Next else ImeAction.Done,
        actions = KeyboardActions(
            onDone = { finish() },
            onNext = { registrationFocus.requestFocus() },
        ),
        change = { setField(VehicleField.Plate, it) },
    )
    if (showsRegistration) {
        // registrationFocus is attached only while this field is shown, which matches the plate
        // offering Next only in that case.
        EditorField(
            field = VehicleField.Sts,
            value = values[VehicleField.Sts.ordinal],
            enabled = enabled,
            modifier = Modifier.focusRequester(registrationFocus),
            imeAction = ImeAction.Done,
            actions = KeyboardActions(onDone = { finish() }),
            change = { setField(VehicleField.Sts, it) },
        )
    }
}

@Composable
internal fun EditorField(
    field: VehicleField,
    value: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Default,
    actions: KeyboardActions = KeyboardActions.Default,
    change: (String) -> Unit,
) {
    // Edits are cut to 100 characters before change sees them, so pasting 120 characters stores
    // only the first 100.
    OutlinedTextField(
        value = value,
        onValueChange = { change(it.take(100)) },
        enabled = enabled,
        singleLine = true,
        label = { Text(stringResource(field.label)) },
        keyboardOptions = KeyboardOptions(
            // The first three fields are upper-cased, the rest use sentence case.
            capitalization = if (field.ordinal < 3) {
                // The test relies on VehicleField declaration order, so reordering the enum
                // changes which fields get upper-casing.
                KeyboardCapitalization.Characters
            } else {
                KeyboardCapitalization.Sentences
            },
            autoCorrectEnabled = false,
            keyboardType = field.keyboard,
            imeAction = imeAction,
        ),
        keyboardActions = actions,
        modifier = modifier.fillMaxWidth(),
    )
}
