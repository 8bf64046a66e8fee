/*
 * Shows a screen where the user picks a car, either from the garage or by make and model from a
 * reference index, then looks up service data for it and shows a loading, error, empty or
 * schedule-and-supplies result. ServiceReferenceBrowser keeps the source choice and the selections
 * in saveable state and turns them into a ServiceQuery. It runs ServiceLookup on that query and
 * the index, keyed so that any change starts a fresh lookup. ServicePicker is a generic button
 * that opens a dialog and serves the vehicle, make and model choices: it labels each option, can
 * sort by the locale's collation and filters by typed text. serviceVehicleLabel builds the garage
 * car labels, and ReferenceLoading is the shared loading state.
 */
package ru.rennono.inucar.feature.service

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.Collator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.data.Vehicle
import ru.rennono.inucar.ui.GarageContent
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

@Composable
internal fun ServiceReferenceBrowser(
    modifier: Modifier,
    state: ReferenceState,
    content: GarageContent?,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // Only Ready garage content yields vehicles; Loading, Failed or null content gives an empty
    // list, which forces manual search because useGarage needs at least one vehicle.
    val vehicles = (content as? GarageContent.Ready)?.vehicles.orEmpty()
    // These are plain strings and booleans, so rememberSaveable can restore them after recreation;
    // vehicles are kept by id rather than as objects.
    var manualSearch by rememberSaveable { mutableStateOf(false) }
    var selectedVehicleId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedMake by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedModel by rememberSaveable { mutableStateOf<String?>(null) }
    // Авто из гаража используется, пока пользователь не переключился на ручной выбор.
    val useGarage = vehicles.isNotEmpty() && !manualSearch
    // A saved id that no longer matches any vehicle falls back to the first vehicle, so the garage
    // picker always shows some car while the list is non-empty.
    val active = vehicles.firstOrNull { it.id == selectedVehicleId } ?: vehicles.firstOrNull()
    val query = if (useGarage) {
        if (active != null) {
            val info = active.info
            // A missing brand or model becomes an empty string instead of cancelling the query;
            // year, generation and engine size pass through and may be null.
            ServiceQuery(
                make = info.brand.orEmpty(),
                model = info.modelName.orEmpty(),
                year = info.year,
                generation = info.generation,
                engineLiters = info.engineLiters,
            )
        } else {
            null
        }
    } else {
        val make = selectedMake
        val model = selectedModel
        // Manual mode needs both a make and a model; with only a make chosen the query stays null
        // and no lookup starts.
        if (make != null && model != null) {
            ServiceQuery(make, model)
        } else {
            null
        }
    }
    val index = (state as? ReferenceState.Ready)?.index
    // Keying on index and query drops the previous produceState, so result goes back to null
    // whenever either changes and the coroutine restarts, instead of the old car's result staying
    // on screen for a new car.
    val result = key(index, query) {
        produceState<ServiceResult?>(null) {
            if (index != null && query != null) {
                // The lookup runs on the Default dispatcher, off the main thread; when index or
                // query is null nothing is assigned and the value stays null.
                value = withContext(Dispatchers.Default) { ServiceLookup(query, index)() }
            }
        }.value
    }
    InUCarWarmCanvas(modifier.fillMaxSize()) {
    LazyColumn(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .widthIn(max = InUCarLayout.contentMaxWidth)
            .fillMaxSize(),
        contentPadding = PaddingValues(
            horizontal = InUCarSpacing.pageInset,
            vertical = InUCarSpacing.xxl,
        ),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.l),
    ) {
        item {
            InUCarButton(
                text = stringResource(R.string.service_back),
                onClick = onBack,
                style = InUCarButtonStyle.Text,
            )
        }
        item {
            ServiceHeader()
        }
        item {
            ServiceCard(R.string.service_car_title) {
                // Source chips appear only when the garage has vehicles; otherwise a note picks
                // its text from the garage content state.
                if (vehicles.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                        FilterChip(
                            selected = !manualSearch,
                            onClick = { manualSearch = false },
                            label = { Text(stringResource(R.string.service_garage_source)) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                                selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            ),
                        )
                        FilterChip(
                            selected = manualSearch,
                            onClick = { manualSearch = true },
                            label = { Text(stringResource(R.string.service_manual_source)) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                                selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            ),
                        )
                    }
                } else when (content) {
                    GarageContent.Loading -> ServiceNote(stringResource(R.string.service_garage_loading))
                    is GarageContent.Failed -> ServiceNote(stringResource(R.string.service_garage_error))
                    is GarageContent.Ready -> ServiceNote(stringResource(R.string.service_garage_empty))
                    // With no garage content at all, no note is shown.
                    null -> Unit
                }
                // Manual pickers need the index, so while the reference is not Ready only the
                // garage picker can appear, and only in garage mode.
                if (useGarage) {
                    ServicePicker(
                        title = R.string.service_garage_picker,
                        options = vehicles,
                        selected = active,
                        label = { serviceVehicleLabel(it) },
                        onSelect = { selectedVehicleId = it.id },
                    )
                } else if (index != null) {
                    ServicePicker(
                        title = R.string.service_make,
                        options = index.makes,
                        selected = selectedMake,
                        label = { it },
                        alphabetical = true,
                        onSelect = {
                            if (selectedMake != it) selectedModel = null
                            selectedMake = it
                        },
                    )
                    selectedMake?.let { make ->
                        ServicePicker(
                            title = R.string.service_model,
                            options = index.models(make),
                            selected = selectedModel,
                            label = { it },
                            alphabetical = true,
                            onSelect = { selectedModel = it },
                        )
                    }
                }
            }
        }
        when {
            // Branch order matters: the loading item shows while the reference loads, or when a
            // query exists but its lookup has not finished yet. A Failed state is excluded here so
            // that it falls through to the error card. Example: state Ready, query set and result
            // null gives the loading item.
            state is ReferenceState.Loading ||
                (query != null && result == null && state !is ReferenceState.Failed) ->
                item { ReferenceLoading() }
            state is ReferenceState.Failed -> item {
                InUCarCard(modifier = Modifier.fillMaxWidth()) {
                    InUCarState(
                        kind = InUCarStateKind.Error,
                        message = stringResource(R.string.service_error),
                        action = InUCarStateAction(
                            label = stringResource(R.string.service_retry),
                            onClick = onRetry,
                        ),
                    )
                }
            }
            // A result counts as empty when withJobs() gives no schedule and there are no supply
            // variants.
            result != null && result.schedule.withJobs() == null && result.variants.isEmpty() -> item {
                ServiceCard(R.string.service_recommendations_title) {
                    ServiceNote(stringResource(R.string.service_no_recommendations))
                }
            }
            result != null -> {
                // The schedule card appears only when withJobs() returns one; the supplies card is
                // added for every non-empty result.
                result.schedule.withJobs()?.let { schedule -> item { ScheduleCard(schedule) } }
                item {
                    // Keying on query discards anything SuppliesCard remembers when the car
                    // changes, rather than carrying it over to another car's variants.
                    key(query) {
                        SuppliesCard(result.variants)
                    }
                }
            }
        }
    }
    }
}

/** Подпись авто из гаража: название, псевдоним, год и объём двигателя. */
@Composable
fun serviceVehicleLabel(vehicle: Vehicle): String {
    val info = vehicle.info
    val language = currentServiceLanguage()
    // The name comes from makeAndModel if it is not blank, otherwise from the nickname, otherwise
    // from the localized unknown-car string.
    val name = info.makeAndModel.takeIf(String::isNotBlank)
        ?: info.nickname?.takeIf(String::isNotBlank)
        ?: stringResource(R.string.service_garage_unknown_car)
    // The nickname is added as a second part only when it differs from the name, ignoring case, so
    // a nickname already used as the name is not repeated.
    val secondary = info.nickname?.takeIf { !it.equals(name, ignoreCase = true) }
    // The engine size is formatted for the current service language and placed in the
    // service_liters text.
    val engine = info.engineLiters?.let {
        stringResource(R.string.service_liters, it.toDouble().serviceAmount(language))
    }
    // The name always comes first; the nickname, year and engine parts are dropped when null or
    // blank. Example: name "Lada Vesta", no nickname, year 2019 and engine text joins as "Lada
    // Vesta · 2019 · " followed by the engine text.
    return (listOf(name) + listOfNotNull(secondary, info.year?.toString(), engine).filter(String::isNotBlank))
        .joinToString(" · ")
}

@Composable
fun ReferenceLoading() {
    InUCarState(
        kind = InUCarStateKind.Loading,
        message = stringResource(R.string.service_loading),
    )
}

@Suppress("LongParameterList")
@Composable
fun <T> ServicePicker(
    @StringRes title: Int,
    options: List<T>,
    selected: T?,
    label: @Composable (T) -> String,
    alphabetical: Boolean = false,
    onSelect: (T) -> Unit,
) {
    val titleText = stringResource(title)
    // open uses remember, not rememberSaveable, so the dialog starts closed again after
    // recreation.
    var open by remember { mutableStateOf(false) }
    // With nothing selected, the button shows the service_select placeholder after the title.
    val selectedText = selected?.let { label(it) } ?: stringResource(R.string.service_select)
    // The button is disabled for an empty option list, so a dialog with nothing to choose can't
    // open.
    InUCarButton(
        text = stringResource(R.string.service_picker_value, titleText, selectedText),
        onClick = { open = true },
        style = InUCarButtonStyle.Secondary,
        enabled = options.isNotEmpty(),
    )
    if (open) {
        val language = currentServiceLanguage()
        // filter lives inside the open branch, so closing the dialog discards it and each opening
        // starts with empty search text.
        var filter by rememberSaveable { mutableStateOf("") }
        // Labels are computed on every recomposition because label is composable and can't run
        // inside remember; remember compares keys with equals, so an equal rebuilt list reuses the
        // sorted result.
        val labeled = options.map { option -> option to label(option) }
        val sorted = remember(labeled, language, alphabetical) {
            if (alphabetical) {
                // A Collator for the language's locale orders names by that language's rules
                // instead of by raw character codes.
                val collator = Collator.getInstance(language.formatLocale)
                labeled.sortedWith { left, right -> collator.compare(left.second, right.second) }
            } else labeled
        }
        val visible = remember(sorted, filter) {
            // Surrounding spaces are trimmed; an empty query matches every option, because
            // contains("") is always true.
            val query = filter.trim()
            sorted.filter { (_, text) -> text.contains(query, ignoreCase = true) }
        }
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                InUCarButton(
                    text = stringResource(R.string.service_cancel),
                    onClick = { open = false },
                    style = InUCarButtonStyle.Text,
                )
            },
            title = { Text(titleText) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                    // Поле поиска показывается только для длинных списков.
                    if (options.size > 8) {
                        // Example: nine options show the field and eight do not; without the field
                        // the filter stays empty and every option is visible.
                        OutlinedTextField(
                            value = filter,
                            onValueChange = { filter = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text(stringResource(R.string.service_search_picker)) },
                        )
                    }
                    // When nothing matches, the empty-state message appears above the empty list.
                    if (visible.isEmpty()) {
                        InUCarState(
                            kind = InUCarStateKind.Empty,
                            message = stringResource(R.string.service_search_empty),
                        )
                    }
                    // The height cap keeps long lists scrolling inside the dialog instead of
                    // stretching it.
                    LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        // Each pair is destructured into the option and its label; a tap calls
                        // onSelect with the option first, then closes the dialog.
                        items(visible) { (option, text) ->
                            TextButton(
                                onClick = {
                                    onSelect(option)
                                    open = false
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(text, modifier = Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
            },
        )
    }
}
