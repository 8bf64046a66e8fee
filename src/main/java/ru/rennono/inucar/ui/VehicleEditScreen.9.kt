/*
 * Two helpers read the current value out of a Compose State. The remaining composables each take
 * the same parameters as one editor or garage composable and pass them straight through in the
 * same order. They add no state, defaults or logic of their own.
 */
package ru.rennono.inucar.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import java.time.LocalDate
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.feature.garage.VehicleRecognitionGateway
import ru.rennono.inucar.feature.handbook.VinDecoder

// Readers for the VIN hint's delegated state and entries that re-invoke the editor's composables
// when their scope recomposes.

private fun vinHintCount(state: State<Int>): Int {
    // Reading value during composition registers a read, so the calling scope recomposes whenever
    // this State is written.
    return state.value
}

/**
 * Nothing is cached, so each call returns the latest decoder result.
 */
private fun vinHintResult(state: State<VinDecoder.Result>): VinDecoder.Result {
    return state.value
}

@Composable
private fun restartEditorField(
    field: VehicleField,
    s: String,
    z: Boolean,
    modifier: Modifier,
    i: ImeAction,
    actions: KeyboardActions,
    function: (String) -> Unit
) {
    EditorField(field, s, z, modifier, i, actions, function)
}

@Composable
private fun restartEditorVinHint(s: String) {
    EditorVinHint(s)
}

@Composable
private fun restartEditorVinHintCopy(s: String) {
    EditorVinHint(s)
}

@Composable
private fun restartGarageDateButton(
    i: Int,
    date: LocalDate,
    z: Boolean,
    z1: Boolean,
    date1: LocalDate,
    function: (LocalDate?) -> Unit
) {
    // The two dates and the two Booleans are passed by position, so swapping either pair here
    // would swap their meaning inside GarageDateButton.
    GarageDateButton(i, date, z, z1, date1, function)
}

@Composable
private fun restartGarageDesignHeader(i: Int, function: () -> Unit) {
    GarageDesignHeader(i, function)
}

@Composable
private fun restartGarageDesignPage(content: @Composable ColumnScope.() -> Unit) {
    GarageDesignPage(content)
}

@Composable
private fun restartGarageLoadingSkeleton(modifier: Modifier) {
    GarageLoadingSkeleton(modifier)
}

@Composable
private fun restartPhotoButtons(
    i: Int,
    function: () -> Unit,
    i1: Int,
    function1: () -> Unit,
    z: Boolean
) {
    PhotoButtons(i, function, i1, function1, z)
}

@Composable
private fun restartPlateAndRegistration(
    list: List<String>,
    z: Boolean,
    z1: Boolean,
    requester: FocusRequester,
    requester1: FocusRequester,
    function: () -> Unit,
    function1: (VehicleField, String) -> Unit
) {
    // Both focus requesters are forwarded by position, so their order here must match what
    // PlateAndRegistration expects.
    PlateAndRegistration(list, z, z1, requester, requester1, function, function1)
}

@Composable
private fun restartSectionTitle(i: Int) {
    SectionTitle(i)
}

@Composable
private fun restartVehicleEditScreen(
    records: LocalRecords,
    vehicle: Vehicle,
    s: String,
    function: () -> Unit,
    z: Boolean,
    s1: String,
    function1: (String) -> Unit,
    z1: Boolean,
    gateway: VehicleRecognitionGateway,
    z2: Boolean,
    function2: (String) -> Unit
) {
    // The records and gateway are passed on, not created here, so their lifetime stays with the
    // caller.
    VehicleEditScreen(records, vehicle, s, function, z, s1, function1, z1, gateway, z2, function2)
}
