/*
 * Compose building blocks for a detailing editor: a labelled outlined text field and a row of
 * cancel and save buttons. The field forwards edits through onValueChange, switching to a numeric
 * keyboard, digit filtering and error marking when a unit is given. The buttons share an editing
 * MutableState<Boolean> with the caller and follow the running flag of a ServiceMutation.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing

private fun isEditing(editing: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    editing.value

/**
 * Writes straight into the caller's MutableState, so any composable reading that state recomposes.
 */
private fun setEditing(editing: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

/**
 * label and placeholder are string resource ids. A non-null unit is shown as a suffix, switches
 * the keyboard to Number and flags an error whenever validNumber() rejects the current value.
 * multiline allows up to 4 lines with the default IME action; otherwise the field is single-line
 * and Done clears focus.
 */
@Composable
internal fun DetailingEditorField(
    label: Int,
    placeholder: Int,
    value: String,
    onValueChange: (String) -> Unit,
    unit: String? = null,
    multiline: Boolean = false
) {
    // Read at composition so the remembered Done handler can dismiss the keyboard.
    val focus = LocalFocusManager.current
    OutlinedTextField(
        value = value,
        // Fields with a unit are numeric and keep only digits
        onValueChange = { onValueChange(if (unit == null) it else it.digits()) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        placeholder = { Text(stringResource(placeholder)) },
        suffix = unit?.let { { Text(it) } },
        isError = unit != null && !value.validNumber(),
        keyboardOptions = KeyboardOptions(keyboardType = if (unit == null) KeyboardType.Text else KeyboardType.Number, imeAction = if (multiline) ImeAction.Default else ImeAction.Done),
        keyboardActions = remember(focus) { KeyboardActions(onDone = { focus.clearFocus() }) },
        singleLine = !multiline,
        maxLines = if (multiline) 4 else 1
    )
}

/**
 * The editing flag is owned by the caller, and canSave is the caller's decision on whether the
 * draft may be saved.
 */
@Composable
private fun EditorButtons(editing: androidx.compose.runtime.MutableState<Boolean>, canSave: Boolean, mutation: ServiceMutation, onSave: () -> Unit, onCancel: () -> Unit) {
    val focus = LocalFocusManager.current
    Row(Modifier.fillMaxWidth().padding(InUCarSpacing.m), Arrangement.spacedBy(InUCarSpacing.s), Alignment.CenterVertically) {
        // Cancel stays disabled while a save is running, so the edit cannot be abandoned mid-save.
        InUCarButton(
            text = stringResource(R.string.service_cancel),
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            style = InUCarButtonStyle.Text,
            enabled = !mutation.running
        )
        // Order on save: leave editing mode, clear focus, then run onSave. While the mutation
        // runs, the label changes to the saving text and the button is disabled, which blocks a
        // second save.
        InUCarButton(
            text = stringResource(if (mutation.running) R.string.service_saving else R.string.service_save),
            onClick = { setEditing(editing, false); focus.clearFocus(); onSave() },
            modifier = Modifier.weight(1f),
            enabled = canSave && !mutation.running
        )
    }
}
