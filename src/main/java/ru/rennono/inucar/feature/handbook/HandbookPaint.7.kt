/*
 * Renders a form for entering a vehicle paint by hand and storing it through the shared paint
 * state. Saveable fields hold the name, code, manufacturer and finish, with the finish picked from
 * a dropdown of every PaintFinish entry. Saving builds a manual PaintSelection for the given
 * vehicle, runs state.save in a coroutine and calls onNavigateBack only when that returns true.
 * The state's saving, loading and hasError flags decide which buttons are enabled and whether an
 * error line shows.
 */
package ru.rennono.inucar.feature.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing

@Composable
fun ManualPaintScreen(
    state: VehiclePaintState,
    vehicle: PaintVehicle,
    onNavigateBack: () -> Unit,
) {
    // Tied to this composable, so a save still running is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps typed text across configuration changes.
    var name by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var manufacturer by rememberSaveable { mutableStateOf("") }
    // Defaults to the first declared finish, so a selection exists before the menu is ever opened.
    var finish by rememberSaveable { mutableStateOf(PaintFinish.entries.first()) }
    // Plain remember, so after recreation the menu starts closed while the form fields keep their
    // values.
    var dropdownExpanded by remember { mutableStateOf(false) }

    HandbookDesignPage {
        item { Text(text = stringResource(R.string.handbook_paint_title)) }
        item {
            OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(R.string.handbook_paint_name_label)) })
        }
        item {
            // Asks the keyboard for capital letters without autocorrect.
            OutlinedTextField(value = code, onValueChange = { code = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(R.string.handbook_paint_code_label)) }, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false))
        }
        item {
            OutlinedTextField(value = manufacturer, onValueChange = { manufacturer = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(R.string.handbook_paint_manufacturer_label)) })
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                Text(text = stringResource(R.string.handbook_paint_finish_label))
                Box {
                    InUCarButton(text = stringResource(finish.label), onClick = { dropdownExpanded = true }, style = InUCarButtonStyle.Secondary)
                    DropdownMenu(expanded = dropdownExpanded, onDismissRequest = { dropdownExpanded = false }) {
                        // Picking an item sets the finish and closes the menu; dismissing
                        // elsewhere closes it with the finish unchanged.
                        PaintFinish.entries.forEach { item -> DropdownMenuItem(text = { Text(stringResource(item.label)) }, onClick = { finish = item; dropdownExpanded = false }) }
                    }
                }
            }
        }
        item { Spacer(modifier = Modifier.height(InUCarSpacing.xs)) }
        if (state.hasError) item { Text(text = stringResource(R.string.handbook_paint_error)) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs)) {
                // Save stays disabled during a save or load and until name, code and manufacturer
                // all hold non-blank text, so a field of only spaces still blocks it.
                InUCarButton(
                    text = stringResource(R.string.handbook_paint_save),
                    onClick = {
                        // Leaves the screen only once the paint has been stored.
                        scope.launch {
                            // A false result keeps the user on the form with their input intact.
                            if (state.save(PaintSelection.manual(vehicle.id, manufacturer, code, name, finish))) {
                                onNavigateBack()
                            }
                        }
                    },
                    enabled = !state.saving && !state.loading && name.isNotBlank() && code.isNotBlank() && manufacturer.isNotBlank(),
                )
                // Cancel is blocked only while saving, not while loading, so the user can still
                // leave during a load.
                InUCarButton(text = stringResource(R.string.handbook_paint_cancel), onClick = onNavigateBack, style = InUCarButtonStyle.Text, enabled = !state.saving)
            }
        }
    }
}
