package ru.rennono.inucar.feature.studiowork

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R

// Editor dialog for a studio service: its form state, the save rule and the
// dialog that hosts the editor's fields.
@Composable
private fun StudioServiceEditor(
    service: StudioService?,
    state: StudioWorkspaceState,
    onClose: () -> Unit,
) {
    // A new service gets its id once; rememberSaveable keeps it across recomposition and
    // recreation, so repeated saves reuse the same id.
    var id by rememberSaveable { mutableStateOf(service?.id ?: studioID()) }
    val displayName = studioServiceDisplayName(service?.name.orEmpty())
    // Null until the user edits the name; until then the display name is shown.
    var editedName by rememberSaveable { mutableStateOf<String?>(null) }
    val name = editedName ?: displayName
    // The group is held as its enum name so it can be saved. Only names from entries are ever set,
    // so valueOf at save time finds a match.
    var group by rememberSaveable {
        mutableStateOf((service?.group ?: StudioServiceGroup.other).name)
    }
    var price by rememberSaveable {
        mutableStateOf(service?.priceRubles?.toString().orEmpty())
    }
    var fromPrice by rememberSaveable { mutableStateOf(service?.isFromPrice ?: false) }
    // Fields stay locked while a save is running.
    val editable = state.editable && !state.busy
    val priceValue = price.toLongOrNull()
    // An empty price is allowed and saves as a null price, while text that does not parse blocks
    // saving. For example, "" gives null, "1500" gives 1500, and "15 00" is invalid.
    val priceInvalid = price.isNotEmpty() && priceValue == null
    val canSave = editable && name.isNotBlank() && !priceInvalid
    StudioFormDialog(
        title = if (service == null) R.string.sw_service_new else R.string.sw_service,
        onDismiss = { if (!state.busy) onClose() },
        saveEnabled = canSave,
        onSave = {
            // An unchanged display name keeps the service's stored name.
            val storedName = if (service != null && name == displayName) {
                service.name
            } else {
                name
            }
            state.saveService(
                StudioService(
                    id = id,
                    group = StudioServiceGroup.valueOf(group),
                    name = storedName,
                    priceRubles = priceValue,
                    isFromPrice = fromPrice
                ),
                onClose
            )
        },
        saveLabel = R.string.sw_done
    ) {
        StudioTextField(
            name,
            { editedName = it },
            stringResource(R.string.sw_fld_name),
            enabled = editable
        )
        StudioDropdown(
            StudioServiceGroup.entries.map { it.name },
            group,
            stringResource(R.string.sw_fld_group),
            enabled = editable
        ) { group = it }
        StudioTextField(
            price,
            { price = it },
            stringResource(R.string.sw_fld_price),
            enabled = editable,
            isError = priceInvalid
        )
        StudioSwitchRow(fromPrice, { fromPrice = it }, stringResource(R.string.sw_fld_from_price), enabled = editable)
    }
}
