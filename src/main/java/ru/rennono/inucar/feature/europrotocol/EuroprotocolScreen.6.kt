/*
 * Lets the user pick a vehicle for a europrotocol, either by browsing the garage full screen or
 * from a dialog list. The garage view keeps the opened vehicle's id in saveable state and passes
 * it to GarageTab as scopeKey. Back clears that id before closing. The dialog shows a
 * height-capped lazy list built from helper factories.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.ui.GarageTab
import ru.rennono.inucar.ui.LocalFrameScope
import ru.rennono.inucar.ui.design.InUCarDialogTitle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarWarmCanvas
import ru.rennono.inucar.ui.wiring.AccountWiring

@Composable
internal fun EuroImportGarage(
    modifier: Modifier,
    close: () -> Unit
) {
    // Without a frame scope in composition, the function returns before drawing anything.
    val frame = LocalFrameScope.current ?: return
    // This survives configuration changes. Null means the garage list is shown, and an id means
    // that vehicle is opened.
    var selected: String? by rememberSaveable { mutableStateOf<String?>(null) }
    InUCarWarmCanvas(modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            EuroTextAction(R.string.europrotocol_close, action = close)
            // weight(1f) gives the garage all the height left below the close action.
            Box(modifier = Modifier.weight(1f)) {
                // Opening a vehicle only stores its id, and the new scopeKey is what GarageTab
                // receives on recomposition.
                GarageTab(
                    screen = frame.screen,
                    scopeKey = selected,
                    model = frame.model,
                    contentPolicy = AccountWiring.contentPolicy(frame),
                    // Back leaves the opened vehicle first and closes the import only from the list.
                    onBack = {
                        if (selected == null) close()
                        else selected = null
                    },
                    onOpenProfileVehicle = { selected = it.id },
                    wiring = frame
                )
            }
        }
    }
}

@Composable
internal fun EuroImportVehicleDialog(
    vehicles: List<Vehicle>, dismiss: () -> Unit, select: (Vehicle) -> Unit
) {
    // This is read once here and handed to every item's content factory.
    val haptic = LocalHapticFeedback.current
    // An outside tap and the cancel button both call dismiss, and select is reached only through
    // the items.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { EuroTextAction(R.string.europrotocol_cancel, action = dismiss) },
        title = { InUCarDialogTitle(title = stringResource(R.string.europrotocol_import_vehicle_title)) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = InUCarLayout.entryMinimumWidth)) {
                // Items are addressed by index into vehicles, and both the key factory, which gets
                // VehicleIdGetter, and the content factory get that same list.
                items(
                    vehicles.size,
                    key = EuroImportVehicleDialogKeyAt(VehicleIdGetter, vehicles),
                    itemContent = EuroImportVehicleDialogItemContent(vehicles, haptic, select),
                )
            }
        }
    )
}
