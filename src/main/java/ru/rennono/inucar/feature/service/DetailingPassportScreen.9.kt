/*
 * Lays out the detailing editor form as a stateless column: every value arrives as a parameter and
 * every edit leaves through a callback, so the caller owns all state. The chosen kind drives the
 * layout: its products become quick chips, its group is listed first among area groups, and the
 * lifetime field appears only when the kind has default months. The date is kept as an ISO-8601
 * instant string and parsed on each recomposition while its toggle is on. Several text inputs are
 * cut to fixed lengths before they reach the caller.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import java.time.Instant
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarSpacing

// Body of the detailing editor page: kind, product, areas, date and mileage, lifetime,
// place, warranty, cost and note.
@Composable
internal fun ColumnScope.DetailingEditorPageContent(
    kind: DetailKind?,
    onKindChange: (DetailKind) -> Unit,
    product: String,
    onProductChange: (String) -> Unit,
    selectedAreas: Set<String>,
    onAreaToggle: (DetailArea, Boolean) -> Unit,
    dateEnabled: Boolean,
    onDateEnabledChange: (Boolean) -> Unit,
    date: String,
    onDateChange: (String) -> Unit,
    mileage: String,
    onMileageChange: (String) -> Unit,
    lifetime: String,
    lifetimeEntered: Boolean,
    onLifetimeChange: (String) -> Unit,
    onLifetimeEntered: () -> Unit,
    placeKey: String,
    onPlaceSelected: () -> Unit,
    onPlaceChange: (String) -> Unit,
    placeName: String,
    onPlaceNameChange: (String) -> Unit,
    warranty: String,
    onWarrantyChange: (String) -> Unit,
    warrantyNumber: String,
    onWarrantyNumberChange: (String) -> Unit,
    cost: String,
    onCostChange: (String) -> Unit,
    note: String,
    onNoteChange: (String) -> Unit,
) {
    ServicePicker(
        title = R.string.service_detail_kind,
        options = DetailKind.entries,
        selected = kind,
        label = { stringResource(it.title) },
        onSelect = onKindChange,
    )
    // A null kind gets the same no-term text as a kind whose defaultMonths is null.
    ServiceNote(
        text = stringResource(
            if (kind?.defaultMonths == null) R.string.service_detail_kind_no_term
            else R.string.service_detail_kind_tracks,
        ),
    )
    // take(80) caps the product, so the caller never receives more than 80 characters.
    DetailingEditorField(
        label = R.string.service_detail_product,
        placeholder = R.string.service_detail_product_example,
        value = product,
        onValueChange = { onProductChange(it.take(80)) },
    )
    // The chip row appears only for a kind with a non-empty product list; a null kind or an empty
    // list shows nothing.
    kind?.products?.takeIf { it.isNotEmpty() }?.let { products ->
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            products.forEach { productRes ->
                val productLabel = stringResource(productRes)
                // A chip counts as selected only when the product text equals its localized label
                // exactly, so typing any other text deselects it. Unchecking a chip clears the
                // product to an empty string.
                ServiceChoiceChip(
                    label = productLabel,
                    selected = product == productLabel,
                    onChange = { onProductChange(if (it) productLabel else "") },
                )
            }
        }
    }
    ServiceNote(text = stringResource(R.string.service_detail_product_help))
    // Under this heading the kind's own group comes first, distinct() drops its later repeat, and
    // the other groups follow in entry order. With no kind, the groups appear in plain entry
    // order.
    ServiceHeading(title = R.string.service_detail_areas)
    (listOfNotNull(kind?.group) + DetailGroup.entries)
        .distinct()
        .forEach { group ->
            ServiceHeading(title = group.title)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                // Areas are matched to the selection by enum name, so selectedAreas holds names
                // such as area.name, not titles.
                DetailArea.entries.filter { it.group == group }.forEach { area ->
                    ServiceChoiceChip(
                        label = stringResource(area.title),
                        selected = selectedAreas.contains(area.name),
                        onChange = { onAreaToggle(area, it) },
                    )
                }
            }
        }
    ServiceNote(text = stringResource(R.string.service_detail_areas_help))
    ServiceHeading(title = R.string.service_when_and_mileage)
    ServiceToggle(
        label = stringResource(R.string.service_remember_date),
        checked = dateEnabled,
        onChange = onDateEnabledChange,
    )
    // While the toggle is on, date must be a valid Instant string, because Instant.parse throws
    // otherwise.
    if (dateEnabled) {
        ServiceDate(
            title = R.string.service_detail_date,
            value = Instant.parse(date),
            onChange = { onDateChange(serviceSelectedDate(Instant.parse(date), it).toString()) },
        )
    }
    DetailingEditorField(
        label = R.string.service_mileage,
        placeholder = R.string.service_detail_mileage_example,
        value = mileage,
        onValueChange = onMileageChange,
        unit = stringResource(R.string.service_detail_mileage_unit),
    )
    ServiceNote(text = stringResource(R.string.service_detail_when_help))

    // The block runs only when the kind has defaultMonths; that value feeds the catalog note
    // below.
    kind?.defaultMonths?.also { months ->
        DetailingEditorField(
            label = R.string.service_detail_lifetime,
            placeholder = R.string.service_detail_lifetime_example,
            value = lifetime,
            onValueChange = {
                if (it != lifetime) {
                    // An unchanged value is ignored, so only a real edit marks the lifetime as
                    // entered. The new value is sent before the flag.
                    onLifetimeChange(it)
                    onLifetimeEntered()
                }
            },
            unit = stringResource(R.string.service_detail_months_unit),
        )
        ServiceNote(
            text = when {
                // Empty or non-integer lifetime text shows the empty hint first; otherwise the
                // entered flag picks the next hint. For example, with defaultMonths 24 and no
                // edit, 24 serves as both the plural quantity and the format argument.
                lifetime.toIntOrNull() == null ->
                    stringResource(R.string.service_detail_lifetime_help_empty)
                lifetimeEntered ->
                    stringResource(R.string.service_detail_lifetime_help_entered)
                else -> stringResource(
                    R.string.service_detail_lifetime_help_catalog,
                    pluralStringResource(R.plurals.service_month_count, months, months),
                )
            },
        )
    }

    // An empty or unknown key matches no entry, so the picker shows nothing selected.
    val place = DetailPlace.entries.firstOrNull { it.name == placeKey }
    // onPlaceSelected runs before the new key is passed on.
    ServicePicker(
        title = R.string.service_place,
        options = DetailPlace.entries,
        selected = place,
        label = { stringResource(it.title) },
        onSelect = {
            onPlaceSelected()
            onPlaceChange(it.name)
        },
    )
    // The free-text name field shows only for the "otherService" key, and the name is capped at 60
    // characters.
    if (placeKey == "otherService") {
        ServiceField(
            label = R.string.service_detail_place_name,
            value = placeName,
            onChange = {
                onPlaceSelected()
                onPlaceNameChange(it.take(60))
            },
        )
    }
    ServiceNote(text = stringResource(R.string.service_detail_place_help))

    ServiceHeading(title = R.string.service_detail_warranty)
    DetailingEditorField(
        label = R.string.service_detail_warranty_months,
        placeholder = R.string.service_detail_warranty_example,
        value = warranty,
        onValueChange = onWarrantyChange,
        unit = stringResource(R.string.service_detail_months_unit),
    )
    // The warranty number is capped at 40 characters, while warranty months go to the caller as
    // typed.
    ServiceField(
        label = R.string.service_detail_warranty_number,
        value = warrantyNumber,
        onChange = { onWarrantyNumberChange(it.take(40)) },
    )
    ServiceNote(text = stringResource(R.string.service_detail_warranty_help))

    // The unit is a fixed ruble sign, not a string resource, and the cost is passed on uncapped.
    DetailingEditorField(
        label = R.string.service_detail_cost,
        placeholder = R.string.service_detail_cost_example,
        value = cost,
        onValueChange = onCostChange,
        unit = "₽",
    )
    ServiceNote(text = stringResource(R.string.service_detail_cost_help))

    // The note is capped at 400 characters and is the only field here set to multiline.
    DetailingEditorField(
        label = R.string.service_note,
        placeholder = R.string.service_detail_note_placeholder,
        value = note,
        onValueChange = { onNoteChange(it.take(400)) },
        multiline = true,
    )
    ServiceNote(text = stringResource(R.string.service_detail_note_help))

}
