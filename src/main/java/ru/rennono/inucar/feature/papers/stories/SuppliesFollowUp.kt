/*
 * Finds which maintenance supplies are missing for a car and offers a card that turns those gaps
 * into a story draft. suppliesFollowUp opens two bundled reference files, finds the matching
 * supply rows through ServiceReferenceIndex, and passes them to suppliesGaps. suppliesGaps merges
 * the fluid, part and limitation gaps across every row. SuppliesFollowUpCard takes that result,
 * builds a headline and a note body from string resources, and passes the body to the open
 * callback as a StoryDraft.
 */
package ru.rennono.inucar.feature.papers.stories

import android.content.res.AssetManager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.feature.papers.documents.documentLine
import ru.rennono.inucar.feature.papers.export.ScrubLabels
import ru.rennono.inucar.feature.papers.export.scrubStoryText
import ru.rennono.inucar.feature.service.ServiceReferenceIndex
import ru.rennono.inucar.feature.service.SupplyPartKind
import ru.rennono.inucar.feature.service.VehicleSupplies
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Parts checked in every row. mapOf keeps insertion order, so missing parts are listed in this
 * order.
 */
private val requiredParts = mapOf(
    SupplyPartKind.OilFilter to R.string.papers_supplies_oil_filter,
    SupplyPartKind.AirFilter to R.string.papers_supplies_air_filter,
    SupplyPartKind.CabinFilter to R.string.papers_supplies_cabin_filter,
    SupplyPartKind.FrontPads to R.string.papers_supplies_front_pads,
    SupplyPartKind.RearPads to R.string.papers_supplies_rear_pads,
)

fun suppliesGaps(rows: List<VehicleSupplies>): SuppliesGaps? {
    // A fluid counts as missing when its entry is null or hasContent is not true. distinct merges
    // rows, so two rows both lacking coolant give one coolant entry.
    val fluids = rows.flatMap { supplies ->
        listOf(
            R.string.papers_supplies_oil.takeIf { supplies.oil?.hasContent != true },
            R.string.papers_supplies_brake_fluid.takeIf { supplies.brakeFluid?.hasContent != true },
            R.string.papers_supplies_coolant.takeIf { supplies.coolant?.hasContent != true },
        ).filterNotNull()
    }.distinct()
    val parts = rows.flatMap { supplies ->
        val present = supplies.parts
            .filter { it.hasContent }
            .map { it.kind }
            .toSet()
        // Keeps the required parts whose kind has no entry with content in this row.
        requiredParts.filterKeys { it !in present }.values
    }.distinct()
    // Takes the limitation from the first row whose documentLine result is not blank, and ignores
    // the rest.
    val limitation = rows.firstNotNullOfOrNull { supplies ->
        documentLine(supplies.partsLimitation.orEmpty(), 140).takeIf(String::isNotBlank)
    }
    // Returns null when nothing is missing, including for an empty row list, so callers can skip
    // the card.
    return SuppliesGaps(fluids, parts, limitation).takeIf {
        it.fluids.isNotEmpty() || it.parts.isNotEmpty() || it.limitation != null
    }
}

/**
 * Null fields are dropped, and so are fields that come back blank from scrubStoryText. For
 * example, brand X, no model and year 2015 give "X · 2015" if scrubbing leaves them unchanged.
 */
fun suppliesVehicleLine(vehicle: VehicleInfo, labels: ScrubLabels): String =
    listOfNotNull(vehicle.brand, vehicle.modelName, vehicle.year?.toString())
        .map { scrubStoryText(it, listOfNotNull(vehicle.vin, vehicle.plate), labels, 80) }
        .filter(String::isNotBlank)
        .joinToString(" · ")

@Composable
fun suppliesFollowUp(vehicle: VehicleInfo?): SuppliesGaps? {
    // Without a non-blank brand and model, no lookup starts and no card data is produced.
    val brand = vehicle?.brand?.takeIf(String::isNotBlank) ?: return null
    val model = vehicle.modelName?.takeIf(String::isNotBlank) ?: return null
    val context = LocalContext.current
    // Looks up the bundled maintenance references off the main thread; any read failure yields no gaps.
    return produceState<SuppliesGaps?>(
        initialValue = null,
        context.assets,
        brand,
        model,
        vehicle.year,
        vehicle.generation,
        vehicle.engineLiters,
    ) {
        // produceState keeps its value across key changes, so this clears the previous vehicle's
        // gaps while the new lookup runs.
        value = null
        value = try {
            withContext(Dispatchers.IO) {
                context.assets.open("reference/to-reglamenty-v1.json", AssetManager.ACCESS_STREAMING)
                    .use { reference ->
                        context.assets.open(
                            "reference/rashodniki-v1.json",
                            AssetManager.ACCESS_STREAMING,
                        ).use { supplies ->
                            suppliesGaps(
                                ServiceReferenceIndex.read(reference, supplies)
                                    .findSupplies(brand, model, vehicle.year, vehicle.generation, vehicle.engineLiters)
                            )
                        }
                    }
            }
        } catch (error: CancellationException) {
            // Rethrown so the coroutine can still be cancelled when the keys change or the
            // composable leaves; otherwise the generic catch below would swallow it.
            throw error
        } catch (error: Exception) {
            null
        }
    }.value
}

@Composable
fun SuppliesFollowUpCard(
    vehicle: VehicleInfo,
    name: String,
    gaps: SuppliesGaps,
    enabled: Boolean,
    open: (StoryDraft) -> Unit,
) {
    // Passed to every scrubStoryText call so that hidden parts are replaced with localized labels.
    val labels = ScrubLabels(
        stringResource(R.string.papers_export_hidden),
        stringResource(R.string.papers_export_link_hidden),
        stringResource(R.string.papers_export_doc_hidden),
    )
    val secrets = listOfNotNull(vehicle.vin, vehicle.plate)
    // The name is capped at 60. If scrubbing leaves it blank, a generic vehicle label is used
    // instead.
    val safeVehicle = scrubStoryText(name, secrets, labels, 60).ifBlank {
        stringResource(R.string.papers_supplies_vehicle)
    }
    val context = suppliesVehicleLine(vehicle, labels)
    val fluidLabels = gaps.fluids.map { stringResource(it) }
    val partLabels = gaps.parts.map { stringResource(it) }
    // A gaps value with only a limitation has both lists empty, so it falls to the combined
    // message.
    val base = when {
        partLabels.isEmpty() && fluidLabels.isNotEmpty() -> R.string.papers_supplies_missing_fluids
        fluidLabels.isEmpty() && partLabels.isNotEmpty() -> R.string.papers_supplies_missing_parts
        else -> R.string.papers_supplies_missing_both
    }
    // Builds only the non-empty groups, for example "fluids…; parts…", or a single group with no
    // separator.
    val groups = listOfNotNull(
        fluidLabels.takeIf(List<String>::isNotEmpty)
            ?.let { stringResource(R.string.papers_supplies_fluids_line, it.joinToString()) },
        partLabels.takeIf(List<String>::isNotEmpty)
            ?.let { stringResource(R.string.papers_supplies_parts_line, it.joinToString()) },
    ).joinToString("; ")
    // The limitation is scrubbed again here, this time against the VIN and plate.
    val limitation = gaps.limitation?.let { scrubStoryText(it, secrets, labels, 140) }
    // Each present section becomes one line of the note. The VIN line is always the last one.
    val body = listOfNotNull(
        context.takeIf(String::isNotBlank)?.let { stringResource(R.string.papers_supplies_vehicle_line, it) },
        groups.takeIf(String::isNotBlank)?.let { stringResource(R.string.papers_supplies_what, it) },
        limitation?.takeIf(String::isNotBlank)?.let {
            stringResource(R.string.papers_supplies_limitation, it)
        },
        // A full-length VIN lets the supplies be matched exactly.
        stringResource(
            if (vehicle.vin?.length == 17) R.string.papers_supplies_has_vin
            else R.string.papers_supplies_add_vin,
        ),
    ).joinToString("\n")
    // The same title is used for the heading and the draft, so the two match.
    val title = stringResource(R.string.papers_supplies_followup)
    InUCarCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            Text(
                stringResource(R.string.papers_supplies_next),
                color = InUCarPalette.gold,
                style = InUCarType.stamp,
            )
            Text(title, style = InUCarType.heading)
            // The headline message is formatted with the scrubbed vehicle name.
            Text(stringResource(base, safeVehicle))
            // The button does nothing but hand the prepared draft to open. The enabled flag
            // controls whether it can be pressed.
            InUCarButton(
                text = stringResource(R.string.papers_supplies_add),
                onClick = { open(StoryDraft(title = title, note = body)) },
                style = InUCarButtonStyle.Text,
                enabled = enabled,
            )
        }
    }
}
