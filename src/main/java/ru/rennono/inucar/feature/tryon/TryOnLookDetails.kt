/*
 * Builds the ordered label-and-value rows that describe a try-on look and shows them in a card
 * under a heading. tryOnLookDetails resolves the look's ids against the catalog and skips any row
 * whose value is missing or blank. The composable then turns each value variant into display text
 * and draws the label above it. When the catalog is null, only the vehicle class and size rows can
 * appear, because every other row needs a catalog entry.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Rows always come in this order: film, wheels, vehicle class, size, bodykit, calipers, tint,
 * lights, extras.
 */
internal fun tryOnLookDetails(catalog: TryOnCatalog?, look: TryOnLook): List<LookDetail> = buildList {
    addTextDetail(R.string.tryon_film, look.filmId?.let { id -> catalog?.filmDetail(id) })
    addOptionDetail(R.string.tryon_wheels, catalog?.wheels, listOfNotNull(look.wheelsId))
    // A class that is not a key of tryOnVehicleClasses adds no row.
    look.vehicleClass?.let { vehicleClass ->
        tryOnVehicleClasses[vehicleClass]?.let { label ->
            add(LookDetail(R.string.tryon_detail_vehicle_class, LookDetailValue.Label(label)))
        }
    }
    look.wheelDiameter?.let { diameter ->
        add(LookDetail(R.string.tryon_detail_size, LookDetailValue.Diameter(diameter)))
    }
    addOptionDetail(R.string.tryon_bodykit, catalog?.bodykits, listOfNotNull(look.bodykitId))
    addOptionDetail(R.string.tryon_calipers, catalog?.calipers, listOfNotNull(look.calipersId))
    addOptionDetail(R.string.tryon_tint, catalog?.tints, look.tintIds)
    addOptionDetail(R.string.tryon_lights, catalog?.lights, look.lightsIds)
    addOptionDetail(R.string.tryon_extras, catalog?.extras, look.extraIds)
}

@Composable
internal fun TryOnLookDetails(
    catalog: TryOnCatalog?,
    look: TryOnLook,
) {
    InUCarCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.tryon_project_selected),
            style = InUCarType.heading,
        )
        // The row list is rebuilt on each recomposition.
        tryOnLookDetails(catalog, look).forEach { detail ->
            val value = when (val value = detail.value) {
                is LookDetailValue.Text -> value.text
                is LookDetailValue.Label -> stringResource(value.resource)
                is LookDetailValue.Diameter -> stringResource(
                    R.string.tryon_detail_diameter,
                    value.inches,
                )
            }
            // The top padding separates each row from the heading or from the row above it.
            Column(
                modifier = Modifier.padding(top = InUCarSpacing.m),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
            ) {
                Text(
                    text = stringResource(detail.label),
                    color = InUCarPalette.secondaryText,
                    style = InUCarType.label,
                )
                Text(
                    text = value,
                    style = InUCarType.support,
                )
            }
        }
    }
}

/**
 * A null or whitespace-only value adds no row, so an entry that resolves to blank text stays
 * hidden.
 */
private fun MutableList<LookDetail>.addTextDetail(labelResource: Int, value: String?) {
    value?.takeIf(String::isNotBlank)?.let { text ->
        add(LookDetail(labelResource, LookDetailValue.Text(text)))
    }
}

/**
 * Labels follow catalog order, not selection order: with tintIds ["b", "a"] and options a, b, c
 * the row reads "label a, label b". Selected ids missing from the catalog are dropped. If none
 * match, the empty joined text is skipped.
 */
private fun MutableList<LookDetail>.addOptionDetail(
    labelResource: Int,
    options: List<CatalogOption>?,
    selectedIds: List<String>,
) {
    addTextDetail(
        labelResource,
        options
            ?.filter { option -> option.id in selectedIds }
            ?.joinToString(", ") { option -> option.labelRu },
    )
}
