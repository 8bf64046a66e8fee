package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Picks a service of the catalogue as one line (quantity 1 at the catalogue price), or names a new
 * one: onSaveService gets that line, the id the new service is saved under and its price.
 */
@Composable
fun StudioServicePicker(
    services: List<StudioService>,
    editable: Boolean,
    onDismiss: () -> Unit,
    onSelect: (StudioOrderLine) -> Unit,
    titleRes: Int,
    serviceSaveFailed: Boolean,
    onSaveService: (StudioOrderLine, String, Long?) -> Unit,
) {
    val context = LocalContext.current
    var name by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { InUCarButton(stringResource(R.string.sw_cancel), onDismiss, style = InUCarButtonStyle.Text) },
        title = { Text(stringResource(titleRes), style = InUCarType.title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                if (services.isEmpty()) InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_services_empty))
                for ((group, items) in studioGroupedServices(services)) {
                    Text(stringResource(group.label()), color = InUCarPalette.secondaryText, style = InUCarType.stamp)
                    items.forEach { service ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = InUCarLayout.minimumTarget)
                                .clickable(enabled = editable, role = Role.Button) {
                                    onSelect(StudioOrderLine(studioID(), service.id, service.name, 1, service.priceRubles ?: 0))
                                }
                                .padding(vertical = InUCarSpacing.xs),
                            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(studioServiceDisplayName(service.name), Modifier.weight(1f), style = InUCarType.body)
                            Text(
                                service.priceRubles?.let { context.rubles(it) } ?: stringResource(R.string.sw_service_without_price),
                                color = InUCarPalette.gold,
                                style = InUCarType.dataSmall,
                            )
                        }
                    }
                    HorizontalDivider(color = InUCarPalette.separator)
                }
                StudioHeading(R.string.sw_service_new)
                StudioField(name, { name = it.take(120) }, R.string.sw_service_name, enabled = editable)
                StudioField(price, { price = it.digits(9) }, R.string.sw_price, KeyboardType.Number, enabled = editable)
                if (serviceSaveFailed) InUCarState(InUCarStateKind.Error, stringResource(R.string.sw_service_save_error))
                InUCarButton(
                    stringResource(R.string.sw_service_add),
                    {
                        val amount = price.toLongOrNull()
                        onSaveService(StudioOrderLine(studioID(), null, name.trim(), 1, amount ?: 0), studioID(), amount)
                    },
                    style = InUCarButtonStyle.Secondary,
                    enabled = editable && name.isNotBlank(),
                )
            }
        },
        containerColor = InUCarPalette.elevated,
    )
}
