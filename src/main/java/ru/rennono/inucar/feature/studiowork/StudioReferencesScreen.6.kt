package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind

// Form content of the studio service editor dialog: name, group chips, price and price-from toggle,
// the delete button and the save-error notice.
@Composable
private fun ColumnScope.ServiceFormContent(
    name: String,
    nameState: MutableState<String>,
    groupState: MutableState<String>,
    priceState: MutableState<String>,
    priceFromState: MutableState<Boolean>,
    priceError: Boolean,
    enabled: Boolean,
    service: StudioService?,
    workspace: StudioWorkspaceState,
    onDeleted: () -> Unit,
) {
    StudioField(name, { nameState.value = it }, R.string.sw_service_name, enabled = enabled)
    StudioHeading(R.string.sw_service_group)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        // Chips store and compare the enum name string, so a groupState value matching no entry
        // leaves every chip unselected.
        StudioServiceGroup.entries.forEach { group ->
            FilterChip(
                selected = groupState.value == group.name,
                onClick = { groupState.value = group.name },
                label = { Text(stringResource(label(group))) },
                enabled = enabled,
            )
        }
    }
    // Typed text is stored only after passing through digits with a limit of 19, so priceState
    // holds that result rather than the raw input.
    StudioField(priceState.value, { priceState.value = digits(it, 19) }, R.string.sw_price, KeyboardType.Number, isError = priceError, enabled = enabled)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.sw_service_price_from_toggle), Modifier.weight(1f))
        Switch(priceFromState.value, onCheckedChange = { priceFromState.value = it }, enabled = enabled)
    }
    // A new service (null) has no id to remove, so delete appears only when editing an existing
    // one.
    if (service != null) {
        StudioDeleteButton(
            R.string.sw_service_delete,
            stringResource(R.string.sw_service_delete_title),
            enabled,
        ) { workspace.removeService(service.id, onDeleted) }
    }
    // Only the save-failure notice is shown in this form; any other value of workspace.notice
    // shows nothing here.
    workspace.notice.takeIf { it == R.string.sw_client_save_failed }?.let {
        InUCarState(InUCarStateKind.Error, stringResource(R.string.sw_client_save_failed))
    }
}
