/*
 * Edits one detailing entry of a service book in Compose, starting from an existing row's item or
 * from defaults when the row is null. Every field is held in saveable state, mostly as strings.
 * The page's callbacks write back into that state. Derived values (the area set and the effective
 * lifetime) are recomputed on each recomposition. Saving goes through a service mutation that gets
 * the current values and the entry id, which is fixed on first composition.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import java.time.Instant
import kotlinx.serialization.json.jsonPrimitive
import ru.rennono.inucar.R

// The DetailingEditor composable holds the form state for a service-book entry,
// its launched effect and its page.
@Composable
internal fun DetailingEditor(
    books: ServiceBooks,
    row: BookRow?,
    history: List<BookRow>,
    vehicleId: String?,
    mileageKm: Int?,
    onBack: () -> Unit,
) {
    val item = row?.item
    // Without rememberSaveable, every recomposition of a new entry would call newId and the saved
    // entry would get whichever id was current.
    val id = rememberSaveable { row?.id ?: books.local.newId() }
    var kindName by rememberSaveable { mutableStateOf(item?.text("kind") ?: "ceramicBody") }
    // Is null when kindName matches no DetailKind entry, so later uses go through kind?.
    val kind = DetailKind.entries.firstOrNull { it.name == kindName }
    var product by rememberSaveable { mutableStateOf(item?.text("product") ?: "") }
    var areas by rememberSaveable {
        // The set of areas is held as one comma-joined string, for example hood and roof become
        // "hood,roof", which rememberSaveable can store directly.
        mutableStateOf(item?.array("areas")?.joinToString(",") { it.jsonPrimitive.content } ?: "")
    }
    // A new entry starts with a date enabled; an existing one only if its item already has
    // performedAt.
    var hasPerformedAt by rememberSaveable { mutableStateOf(item == null || item.instant("performedAt") != null) }
    var performedAt by rememberSaveable { mutableStateOf((item?.instant("performedAt") ?: Instant.now()).toString()) }
    // When the item has no mileage, the vehicleId's current mileageKm parameter is used, and it is
    // empty if that is null too.
    var mileage by rememberSaveable { mutableStateOf((item?.int("mileageKm") ?: mileageKm)?.toString() ?: "") }
    var hasLifetime by rememberSaveable { mutableStateOf(item?.int("lifetimeMonths") != null) }
    var lifetimeMonths by rememberSaveable { mutableStateOf(item?.int("lifetimeMonths")?.toString() ?: "") }
    var place by rememberSaveable { mutableStateOf(item?.text("place") ?: "unspecified") }
    var placeName by rememberSaveable { mutableStateOf(item?.text("placeName") ?: "") }
    // Any place callback sets this to true, after which the suggestion effect stops overwriting
    // place and placeName.
    var placeEdited by rememberSaveable { mutableStateOf(false) }
    var warrantyMonths by rememberSaveable { mutableStateOf(item?.int("warrantyMonths")?.toString() ?: "") }
    var warrantyNumber by rememberSaveable { mutableStateOf(item?.text("warrantyNumber") ?: "") }
    var cost by rememberSaveable { mutableStateOf(item?.int("costRubles")?.toString() ?: "") }
    var note by rememberSaveable { mutableStateOf(item?.text("note") ?: "") }
    // For a new entry, suggest a place from the history until the user edits it.
    LaunchedEffect(kind, history) {
        if (row == null && !placeEdited) detailingPlaceSuggestion(history.map { it.item }, kind).let {
            place = it.place.name
            placeName = it.name
        }
    }
    val mutation = rememberServiceMutation()
    val haptic = LocalHapticFeedback.current
    // Blank pieces are dropped, so "" gives an empty set rather than a set holding one empty name.
    val effectiveAreas = areas.split(',').filter { it.isNotBlank() }.toSet()
    // Until the user enters a lifetime, the kind's default is shown and saved, for example "24"
    // for a default of 24; with no kind or no default it is "".
    val effectiveLifetime = if (hasLifetime) lifetimeMonths else kind?.defaultMonths?.toString().orEmpty()
    // An empty handler swallows back presses only while the save runs, so the screen cannot be
    // left mid-save.
    BackHandler(enabled = mutation.running) { }
    val save = {
        mutation.run({
            // Each value is wrapped in a new MutableState, so writes made to these inside
            // detailingEditorSave do not reach this editor's own fields.
            detailingEditorSave(
                books, id, row, vehicleId, effectiveAreas, effectiveLifetime, mutableStateOf(kindName), mutableStateOf(product),
                mutableStateOf(performedAt), mutableStateOf(hasPerformedAt), mutableStateOf(mileage), kind, mutableStateOf(place),
                mutableStateOf(placeName), mutableStateOf(warrantyMonths), mutableStateOf(warrantyNumber), mutableStateOf(cost), mutableStateOf(note),
            )
        }) {
            // The second lambda given to mutation.run confirms with haptic feedback and then
            // leaves the screen.
            haptic.performHapticFeedback(HapticFeedbackType.Confirm)
            onBack()
        }
    }
    val mileageValid = mileage.validNumber()
    val lifetimeValid = effectiveLifetime.validNumber()
    val warrantyValid = warrantyMonths.validNumber()
    val costValid = cost.validNumber()
    // The page gets this flag along with save, and all four numeric fields must pass validNumber.
    val allValid = mileageValid && lifetimeValid && warrantyValid && costValid
    DetailingEditorPage(stringResource(if (row == null) R.string.service_detail_new else R.string.service_detail_edit), mutation, allValid, onBack, save) {
        // Toggling rebuilds the stored string from the current set; with {hood}, turning roof on
        // gives "hood,roof".
        DetailingEditorPageContent(
            kind = kind, onKindChange = { kindName = it.name }, product = product, onProductChange = { product = it },
            selectedAreas = effectiveAreas,
            onAreaToggle = { area, on -> areas = (if (on) effectiveAreas + area.name else effectiveAreas - area.name).joinToString(",") },
            dateEnabled = hasPerformedAt, onDateEnabledChange = { hasPerformedAt = it }, date = performedAt, onDateChange = { performedAt = it },
            mileage = mileage, onMileageChange = { mileage = it }, lifetime = effectiveLifetime, lifetimeEntered = hasLifetime,
            onLifetimeChange = { lifetimeMonths = it }, onLifetimeEntered = { hasLifetime = true }, placeKey = place,
            onPlaceSelected = { placeEdited = true }, onPlaceChange = { placeEdited = true; place = it }, placeName = placeName,
            onPlaceNameChange = { placeEdited = true; placeName = it }, warranty = warrantyMonths, onWarrantyChange = { warrantyMonths = it },
            warrantyNumber = warrantyNumber, onWarrantyNumberChange = { warrantyNumber = it }, cost = cost, onCostChange = { cost = it },
            note = note, onNoteChange = { note = it },
        )
    }
}
