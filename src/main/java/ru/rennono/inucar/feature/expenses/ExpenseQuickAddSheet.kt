/*
 * Shows a bottom sheet for adding one expense quickly and keeps the draft, the selected field, the
 * selected fine, the new id and any gallery receipt across recreation with rememberSaveable. Save
 * progress, the save failure flag and found duplicates use plain remember, so they reset when the
 * sheet is recreated. A gallery image is copied on the IO dispatcher into a temporary file, and
 * its path then stands in for the camera receipt. When duplicates are non-empty, the sheet shows a
 * warning and a second save button. Both that button and the footer save through shared state, and
 * the category picker and failure dialog sit outside the sheet.
 */
package ru.rennono.inucar.feature.expenses

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.service.LocalServiceHost
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import kotlin.collections.listOf
import kotlin.text.drop
import kotlin.text.firstOrNull
import kotlin.text.toDoubleOrNull

// Stores a quick expense as a list of strings and restores it from that list.
private val quickSaver: Saver<QuickExpense, Any> = listSaver(
    save = {
        listOf(
            it.category.name, it.amount, it.liters, it.odometer,
            it.grade?.name ?: "", it.full.toString(), it.unitPrice,
            it.calculatedLiters?.toString() ?: "",
            it.place ?: "",
            it.yesterday.toString(),
            when (val s = it.spread) {
                // Field order in the saved list is the index order read back in restore, so both
                // lists must change together. Null grade, place and calculated litres are stored
                // as empty strings and read back as null, so an empty place also restores as null.
                // For spread, Months(3) saves as "m3", and restore sees 'm', drops it and parses
                // 3. An empty string has no first character and restores as None.
                ExpenseSpread.None -> ""
                is ExpenseSpread.Months -> "m${s.count}"
                is ExpenseSpread.Kilometers -> "k${s.distance}"
            },
            it.oneOff.toString(),
        )
    },
    restore = {
        QuickExpense(
            category = ExpenseCategory.valueOf(it[0]),
            amount = it[1],
            liters = it[2],
            odometer = it[3],
            grade = it[4].takeIf(String::isNotEmpty)?.let(FuelGrade::valueOf),
            full = it[5].toBoolean(),
            unitPrice = it[6],
            calculatedLiters = it[7].toDoubleOrNull(),
            place = it[8].takeIf(String::isNotEmpty),
            yesterday = it[9].toBoolean(),
            spread = when (it[10].firstOrNull()) {
                'm' -> ExpenseSpread.Months(it[10].drop(1).toInt())
                'k' -> ExpenseSpread.Kilometers(it[10].drop(1).toInt())
                else -> ExpenseSpread.None
            },
            oneOff = it[11].toBoolean(),
        )
    },
)

/** A receipt picked from the gallery: copying it, its copy beside the camera shots, or a failed copy. */
internal sealed interface ExpenseReceiptPickState {
    // Set before the copy starts; it disables the gallery button, and pickSaver does not keep it
    // across recreation.
    data object Copying : ExpenseReceiptPickState
    // Holds the path of the temporary copy made in the expense cache; it is the only state
    // pickSaver keeps.
    data class Picked(val path: String) : ExpenseReceiptPickState
    // Set when opening or copying the picked image throws; the receipt section then shows a
    // failure message.
    data object Failed : ExpenseReceiptPickState
}

/**
 * The quick-add sheet: amount on the keypad, category, fuel litres and grade, odometer, receipt,
 * suggestions, and the duplicate check before [submit].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun ExpenseQuickAddSheet(
    initial: QuickExpense,
    suggestions: List<ExpenseCategory>,
    expenses: List<Expense>,
    vehicleEstimate: Int?,
    repository: ExpenseRepository,
    vehicleId: String?,
    zone: ZoneId,
    sources: ExpenseSources?,
    fineSources: List<ExpenseFine>,
    fineSourcesAvailable: Boolean,
    onClose: () -> Unit,
    submit: (Expense, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val host = LocalServiceHost.current
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The whole draft goes through quickSaver, so it must stay expressible as that string list.
    val entry = rememberSaveable(stateSaver = quickSaver) { mutableStateOf(initial) }
    val field = rememberSaveable { mutableStateOf(EntryField.Amount) }
    val fine = rememberSaveable { mutableStateOf<String?>(null) }
    // The id is drawn once and saved, so both the duplicate-confirm button and the footer build
    // their expense with the same id, including after recreation.
    val id = rememberSaveable { repository.newId() }
    // These three states are not saveable, so an in-progress save, an error dialog or a duplicate
    // warning is lost on recreation.
    val saving = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val duplicates = remember { mutableStateOf(emptyList<ExpenseDuplicate>()) }
    val categoriesOpen = rememberSaveable { mutableStateOf(false) }
    val phoneHandoff = remember { mutableStateOf(false) }
    val capture = rememberExpenseReceiptCapture()
    val picked = rememberSaveable(stateSaver = pickSaver) { mutableStateOf<ExpenseReceiptPickState?>(null) }
    val amountFocus = remember { FocusRequester() }
    val quick = entry.value
    val fuel = quick.category == ExpenseCategory.Fuel
    val spread = quick.category.defaultSpread
    // Only categories that are not fixed count as receipt categories; the flag goes to the body,
    // buildExpense and SaveButton.
    val receiptCategory = !quick.category.isFixed
    // The electric grade swaps the volume label for its electric unit; every other grade, or none,
    // keeps litres.
    val volumeLabel = if (quick.grade == FuelGrade.Electric) R.string.expenses_electric_short else R.string.expenses_liters
    val pickedPath = (picked.value as? ExpenseReceiptPickState.Picked)?.path
    // A camera receipt takes priority, and the gallery copy is used only while the camera has no
    // path. The wrapper keeps the camera's inFlight flag and passes a lambda that resets the
    // gallery pick to null.
    val receipt = if (capture.path == null && pickedPath != null) {
        ExpenseReceiptCapture(pickedPath, capture.inFlight, { picked.value = null }, {}, 0)
    } else {
        capture
    }
    // A null uri, as when the picker is cancelled, leaves the current pick unchanged.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            // Set on the main thread before launching, so the gallery button is disabled during
            // the copy.
            picked.value = ExpenseReceiptPickState.Copying
            scope.launch {
                // Kept outside withContext so that a file created before a failure can still be
                // deleted in getOrElse.
                var copy: File? = null
                picked.value = runCatching {
                    withContext(Dispatchers.IO) {
                        val file = File.createTempFile("expenses-", ".jpg", expenseCache(context))
                        copy = file
                        // A null stream from the resolver makes checkNotNull throw, and that
                        // failure ends in the Failed state like any copy error.
                        checkNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                            file.outputStream().use { input.copyTo(it) }
                        }
                        ExpenseReceiptPickState.Picked(file.path)
                    }
                }.getOrElse {
                    // Deletes any partly written temporary file; copy stays null if createTempFile
                    // itself failed.
                    copy?.delete()
                    ExpenseReceiptPickState.Failed
                }
            }
        }
    }
    // Taps are ignored while saving, while a camera capture is in flight, or on the field already
    // selected. Only a real change gives haptic feedback and moves the field.
    val focusField: (EntryField) -> Unit = { next ->
        if (!saving.value && !capture.inFlight && next != field.value) {
            selectionFeedback(feedback)
            field.value = next
        }
    }
    // Dismissal goes through closeSheet with the capture and saving state instead of calling
    // onClose directly.
    ModalBottomSheet(
        onDismissRequest = { closeSheet(capture, onClose, saving) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The constraints supply maxHeight, which bounds the duplicate warning in the scrolling
        // header.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            ExpenseQuickAddSheetBoxContent(
                isSaving = saving.value,
                amountText = remember(quick.amount) { mutableStateOf(quick.amount) },
                noteText = remember(quick.place) { mutableStateOf(quick.place.orEmpty()) },
                primaryScroll = rememberScrollState(),
                fieldsModifier = Modifier,
                receiptCapture = receipt,
                onPickReceipt = {
                    gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                receiptState = picked,
                headerContent = {
                    ExpenseCloseButton(!saving.value, capture, saving, onClose)
                    ExpenseQuickAddFields(!saving.value, volumeLabel, fuel, amountFocus, entry, field, focusField)
                    if (duplicates.value.isNotEmpty()) {
                        // The warning scrolls by itself: inside the scrolling header it needs a bounded height.
                        Box(Modifier.heightIn(max = maxHeight)) {
                            // Each duplicate becomes one line of its kind, date and rubles joined
                            // by " · ". A payment without a date drops that part through
                            // listOfNotNull, leaving two parts.
                            ExpenseDuplicateWarning(
                                duplicates.value.map { duplicate ->
                                    listOfNotNull(
                                        stringResource(if (duplicate.service) R.string.expenses_service else R.string.expenses_detailing),
                                        duplicate.payment.date?.let { dateText(it.atZone(zone).toLocalDate(), true) },
                                        ExpenseMoney.rubles(duplicate.payment.amount),
                                    ).joinToString(" · ")
                                },
                                duplicates.value,
                            )
                        }
                        // The expense is built from the current draft, fine and receipt path at
                        // click time. commitExpense receives true as its first argument, and the
                        // button is disabled while a save runs.
                        InUCarButton(
                            text = stringResource(R.string.expenses_save),
                            onClick = {
                                commitExpense(
                                    true, host, scope, saving, failed, duplicates, feedback, submit, repository,
                                    buildExpense(zone, receiptCategory, id, vehicleId, entry, spread, fine, fineSources),
                                    receipt.path,
                                )
                            },
                            enabled = !saving.value,
                            style = InUCarButtonStyle.Text,
                        )
                    }
                },
                primaryFields = {
                    ExpenseQuickAddBody(
                        fineSources.takeIf { fineSourcesAvailable }.orEmpty(), suggestions, expenses, entry, fine, field,
                        feedback, focusField, vehicleEstimate, receipt, !saving.value, fuel, spread, receiptCategory,
                        phoneHandoff, categoriesOpen,
                    )
                },
                detailFields = {
                    KeypadContent(fuel, volumeLabel, !saving.value, entry, field, focusField)
                },
                detailsScroll = rememberScrollState(),
                footer = {
                    SaveButton(
                        enabled = !saving.value, hasVehicle = vehicleId != null, zone = zone, entry = entry,
                        spread = spread, expenseFlag = receiptCategory, today = id, place = vehicleId,
                        promptVisible = fine, fines = fineSources, sources = sources ?: noSources, host = host,
                        saving = saving, scope = scope, repository = repository, feedback = feedback,
                        onSaved = submit, capture = receipt, duplicates = duplicates, saveError = failed,
                    )
                },
                amountFocus = amountFocus,
            )
        }
    }
    // The picker is shown outside the sheet. A choice first goes through selectCategory, and both
    // choosing and dismissing close it.
    if (categoriesOpen.value) {
        ExpenseCategoryPicker(quick.category, { categoriesOpen.value = false }) { category ->
            selectCategory(expenses, entry, feedback, fine, field, category)
            categoriesOpen.value = false
        }
    }
    // The failure dialog stays until dismissed, which clears the flag.
    if (failed.value) ExpenseSaveFailure { failed.value = false }
}

/**
 * Passed to SaveButton when no sources are given, so it never receives null.
 */
private val noSources = ExpenseSources(emptyList(), emptyList(), emptyList(), null)

// Keeps only a finished gallery copy across recreation; other states restore as none.
private val pickSaver: Saver<ExpenseReceiptPickState?, String> = Saver(
    save = { (it as? ExpenseReceiptPickState.Picked)?.path },
    restore = { ExpenseReceiptPickState.Picked(it) },
)

// Sheet body: unlinked fine chips (for the fine category), the main chip row, an optional
// service hint, the category row and chips with typical amounts for the category.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ExpenseQuickAddBody(
    unlinkedFines: List<ExpenseFine>,
    suggestions: List<ExpenseCategory>,
    history: List<Expense>,
    draft: MutableState<QuickExpense>,
    selectedFine: MutableState<String?>,
    field: MutableState<EntryField>,
    feedback: HapticFeedback,
    focusField: (EntryField) -> Unit,
    estimatedOdometer: Int?,
    capture: ExpenseReceiptCapture,
    editing: Boolean,
    fuel: Boolean,
    spread: ExpenseSpread,
    receiptCategory: Boolean,
    phoneHandoff: MutableState<Boolean>,
    categoriesOpen: MutableState<Boolean>,
) {
    // Unlinked fines are offered only while the draft's category is Fine and such fines exist.
    if (draft.value.category == ExpenseCategory.Fine && unlinkedFines.isNotEmpty()) {
        // The hint heads the chip row of fines that can still be linked.
        ExpenseQuiet(stringResource(R.string.expenses_unlinked_fines))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // A chip is selected when the stored fine number equals its own. Picking one goes
            // through selectFine, which gets the draft, the field and the focus callback.
            unlinkedFines.forEach { fine ->
                val notice = stringResource(R.string.expenses_fine_notice, fine.number)
                // "188101234567" has 12 characters and shows as "…234567". A number of 8
                // characters or fewer shows in full. The label text is hidden from accessibility,
                // and the chip's content description carries the notice built from the full
                // number.
                FilterChip(
                    selected = selectedFine.value == fine.number,
                    onClick = { selectFine(fine, selectedFine, field, feedback, focusField, draft) },
                    // Long fine numbers are shown by their last six characters only.
                    label = {
                        Text(
                            if (fine.number.length > 8) "…" + fine.number.takeLast(6) else fine.number,
                            Modifier.clearAndSetSemantics { },
                        )
                    },
                    modifier = Modifier.semantics { contentDescription = notice },
                    colors = expenseFilterChipColors(),
                )
            }
        }
    }
    // The main chip row is passed this FlowRow scope so its chips lay out in the same row.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        ExpenseQuickAddChips(
            this, draft, estimatedOdometer, capture, editing, focusField, field, fuel, spread, receiptCategory,
            history, phoneHandoff, feedback,
        )
    }
    // suggestsService decides from the draft's category and place whether the service hint
    // appears.
    if (suggestsService(draft.value.category, draft.value.place)) {
        ExpenseQuiet(stringResource(R.string.expenses_service_nudge))
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
        CategoryChips(suggestions, draft, feedback, selectedFine, history, field, categoriesOpen, this)
    }
    val category = draft.value.category
    // Recomputed only when the category or the history changes; the clock is read then.
    val amounts = remember(category, history) { typicalAmounts(history, category, Instant.now()) }
    // The row is omitted when the history yields no typical amounts for the category.
    if (amounts.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            amounts.forEach { amount ->
                val amountText = ExpenseMoney.rubles(amount)
                val useAmount = stringResource(R.string.expenses_w4_use_amount, amountText)
                // Clicking routes the amount through onAmountRounded with the focus callback, so
                // field changes follow the same rules as taps. Screen readers hear the use-amount
                // phrase instead of the bare number.
                AssistChip(
                    onClick = { onAmountRounded(amount, focusField, draft, field, feedback) },
                    label = { Text(amountText, Modifier.clearAndSetSemantics { }, style = InUCarType.dataMedium) },
                    modifier = Modifier.semantics { contentDescription = useAmount },
                )
            }
        }
    }
}

/**
 * Heading text for the quick-add sheet.
 */
@Composable
internal fun QuickAddLabel() {
    Text(stringResource(R.string.expenses_add), style = InUCarType.heading)
}

/**
 * Offers a gallery receipt only while nothing is saving, no camera capture is running or attached,
 * and no copy is in progress. A finished gallery pick keeps the button enabled with its attached
 * label, so a new pick replaces it. A failed copy adds a quiet failure line.
 */
@Composable
internal fun ExpenseReceiptSection(
    capture: ExpenseReceiptCapture,
    onPickReceipt: () -> Unit,
    saving: Boolean,
    state: MutableState<ExpenseReceiptPickState?>,
) {
    val picked = state.value
    InUCarButton(
        text = stringResource(
            if (picked is ExpenseReceiptPickState.Picked) R.string.expenses_receipt_attached else R.string.expenses_receipt_gallery,
        ),
        onClick = onPickReceipt,
        enabled = !saving && !capture.inFlight && capture.path == null && picked != ExpenseReceiptPickState.Copying,
        style = InUCarButtonStyle.Text,
    )
    if (picked == ExpenseReceiptPickState.Failed) ExpenseQuiet(stringResource(R.string.expenses_receipt_failure))
}
