/*
 * Shows a vehicle's technical repairs as a list page built from the service book's repair rows,
 * and swaps in a per-kind editor while a repair kind is selected. The list derives one current row
 * per kind, a filtered and ordered history, and the nearest repair by mileage. Picking a kind
 * stores its name in saveable state, which renders TechnicalRepairEditor under a per-kind state
 * provider. The editor keeps a baseline and a draft, reports whether they differ through
 * onDraftChanged, and writes through technicalRepairEditorPersist, which serialises saves with a
 * mutex and advances the baseline after each one.
 */
package ru.rennono.inucar.feature.service

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarState

@Composable
internal fun TechnicalRepairsScreen(
    books: ServiceBooks,
    state: ServiceBookState,
    vehicleId: String?,
    mileageKm: Int?,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onDraftChanged: (Boolean) -> Unit,
) {
    // The selection is kept as the enum name so it survives recreation. A name matching no
    // RepairKind gives a null kind and the list is shown.
    var selectedName by rememberSaveable { mutableStateOf<String?>(null) }
    val kind = RepairKind.entries.firstOrNull { it.name == selectedName }
    val ready = state as? ServiceBookState.Ready
    val rows = ready?.book?.items(repairList, vehicleId).orEmpty()
    // distinctBy keeps the first row for each kind in rows order, so current maps each kind name
    // to one row. Rows with no kind share the empty-string key.
    val current = rows.distinctBy { it.item.text("kind") }
        .associate { (it.item.text("kind") ?: "") to it }
    val editorHolder = rememberSaveableStateHolder()
    // Removing the kind's saved editor state makes the next opening start again from the stored
    // row. Clearing the draft flag tells the caller nothing is pending.
    val closeEditor = {
        selectedName?.let(editorHolder::removeState)
        selectedName = null
        onDraftChanged(false)
    }
    // Only rows whose status is exactly "unknown" are dropped; rows with no status stay in. The
    // first element of this order feeds the mileage card.
    val history = rows
        .filter { it.item.text("status") != "unknown" }
        .sortedWith { left, right -> datedItemsOrder.compare(left.item, right.item) }
    // While the editor is open, system back closes it rather than leaving the screen.
    BackHandler(enabled = kind != null, onBack = closeEditor)
    // The editor needs both a selection and a Ready book. While loading or failed, the list shows
    // and the selection is kept.
    if (kind != null && ready != null) {
        // Keying by kind name gives each repair kind its own saved editor state.
        editorHolder.SaveableStateProvider(kind.name) {
            TechnicalRepairEditor(
                books = books,
                kind = kind,
                row = current[kind.name],
                vehicleId = vehicleId,
                onBack = closeEditor,
                onDraftChanged = onDraftChanged,
            )
        }
        // Returning here keeps the list page from drawing under the editor.
        return
    }
    ServicePage(stringResource(R.string.service_repairs_title), onBack = onBack) {
        ServiceNote(stringResource(R.string.service_repairs_promise))
        ServiceCard(R.string.service_repair_schedule) {
            ServiceNote(stringResource(R.string.service_repair_storage))
        }
        when (state) {
            ServiceBookState.Loading ->
                InUCarState(InUCarStateKind.Loading, stringResource(R.string.loading))
            ServiceBookState.Failed ->
                ServiceReadError(
                    title = R.string.service_repair_failed,
                    message = R.string.service_repair_failed_message,
                    retry = onRetry,
                )
            is ServiceBookState.Ready -> {
                // Maps each kind name to its stored status string, with a missing status as empty
                // text.
                val statuses = current.mapValues { (_, row) -> row.item.text("status").orEmpty() }
                nearestRepair(mileageKm, statuses)?.let { (kind, rawRemaining) ->
                    ServiceCard(R.string.service_repair_next) {
                        Text(stringResource(kind.title))
                        // The remaining distance picks the colour. For example, -150 or 0 shows
                        // the due text in danger colour, 1500 shows "in 1 500 km" in gold, and
                        // 2001 uses the normal text colour.
                        val caution = when {
                            rawRemaining <= 0 -> InUCarPalette.danger
                            rawRemaining <= 2_000 -> InUCarPalette.gold
                            else -> InUCarPalette.primaryText
                        }
                        Text(
                            if (rawRemaining <= 0) stringResource(R.string.service_repair_due)
                            else stringResource(R.string.service_in_km, rawRemaining.grouped()),
                            color = caution,
                        )
                        RepairProgress(kind, mileageKm, caution)
                        ServiceNote(stringResource(R.string.service_repair_caveat))
                    }
                }
                ServiceCard(R.string.service_current_mileage) {
                    Text(
                        mileageKm?.let { stringResource(R.string.service_kilometers, it.grouped()) }
                            ?: stringResource(R.string.service_mileage_empty),
                        style = InUCarType.dataLarge,
                    )
                    ServiceNote(stringResource(R.string.service_repair_mileage_source))
                    // The first history row is shown only when its kind names a known RepairKind.
                    history.firstOrNull()?.let { latest ->
                        RepairKind.entries.firstOrNull { it.name == latest.item.text("kind") }?.let {
                            ServiceNote(stringResource(R.string.service_repair_latest, stringResource(it.title)))
                            RepairPersonalDetails(latest.item)
                        }
                    }
                }
                ServiceCard(R.string.service_repair_work) {
                    if (history.isEmpty()) {
                        ServiceNote(stringResource(R.string.service_repair_list_hint))
                    }
                    // Every RepairKind gets a tappable row, even with no stored record, so any
                    // kind can be opened and filled in.
                    RepairKind.entries.forEachIndexed { index, item ->
                        val row = current[item.name]
                        // A missing row or an unrecognised status falls back to
                        // RepairStatus.unknown.
                        val status = repairStatus(row?.item?.text("status"))
                        if (index > 0) HorizontalDivider()
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(role = Role.Button) { selectedName = item.name }
                                .heightIn(min = InUCarLayout.minimumTarget)
                                .padding(vertical = InUCarSpacing.s),
                            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                        ) {
                            Text(stringResource(item.title), style = InUCarType.heading)
                            ServiceNote(stringResource(status.title))
                            // Kinds marked done show no progress bar.
                            if (status != RepairStatus.done) RepairProgress(item, mileageKm)
                            row?.let {
                                RepairPersonalDetails(it.item)
                                // The document count comes from the size of the row's
                                // "attachments" array.
                                val count = it.item.array("attachments").size
                                if (count > 0) Text(pluralStringResource(R.plurals.service_document_count, count, count))
                            }
                        }
                    }
                }
                if (history.isNotEmpty()) {
                    ServiceCard(R.string.service_repair_history) {
                        // The summary counts every history row. With 5 rows and 2 done, the
                        // five-works plural is wrapped by the history-done string with 2.
                        val completed = history.count { it.item.text("status") == "done" }
                        var summary = pluralStringResource(
                            R.plurals.service_work_count,
                            history.size,
                            history.size,
                        )
                        if (completed > 0) {
                            summary = stringResource(R.string.service_repair_history_done, summary, completed)
                        }
                        ServiceNote(summary)
                        // Rows whose kind matches no RepairKind are still counted in the summary
                        // but get no button.
                        history.forEach { row ->
                            RepairKind.entries.firstOrNull { it.name == row.item.text("kind") }?.let { item ->
                                InUCarButton(
                                    text = stringResource(item.title),
                                    onClick = { selectedName = item.name },
                                    style = InUCarButtonStyle.Text,
                                )
                                RepairPersonalDetails(row.item)
                            }
                        }
                    }
                }
            }
        }
        ServiceNote(stringResource(R.string.service_repair_storage))
    }
}

@Composable
private fun RepairProgress(
    kind: RepairKind,
    mileage: Int?,
    color: Color = InUCarPalette.gold,
) {
    // When repairProgress gives null, for example with no mileage to measure against, nothing is
    // drawn.
    val progress = repairProgress(kind, mileage) ?: return
    LinearProgressIndicator(
        progress = { progress.toFloat() },
        modifier = Modifier.fillMaxWidth(),
        color = color,
    )
}

@Composable
private fun repairInterval(kind: RepairKind): String {
    val distance = kind.km?.let { stringResource(R.string.service_kilometers, it.grouped()) }
    // Months become whole years by integer division: 24 gives 2, 18 gives 1, and 6 gives 0.
    val age = kind.months?.let {
        val years = it / 12
        pluralStringResource(R.plurals.service_years, years, years)
    }
    // Distance and age together are joined with the "or" string. If a kind has neither, the result
    // is empty text.
    return when {
        distance != null && age != null ->
            stringResource(R.string.service_interval_or, distance, age)
        distance != null -> distance
        age != null -> age
        else -> ""
    }
}

@Composable
private fun RepairPersonalDetails(item: JsonObject) {
    // Each detail is drawn only when the stored item holds it.
    item.int("mileageKm")?.let {
        Text(stringResource(R.string.service_kilometers, it.grouped()))
    }
    item.instant("performedAt")?.let { Text(it.displayDate()) }
}

/**
 * A null or unmatched status name maps to RepairStatus.unknown.
 */
private fun repairStatus(value: String?) = RepairStatus.entries.firstOrNull { it.name == value }
    ?: RepairStatus.unknown

@Composable
private fun TechnicalRepairEditor(
    books: ServiceBooks,
    kind: RepairKind,
    row: BookRow?,
    vehicleId: String?,
    onBack: () -> Unit,
    onDraftChanged: (Boolean) -> Unit,
) {
    // Without a stored row, the id is derived from the vehicle and repair kind so it stays stable.
    val recordId = rememberSaveable {
        // A name-based UUID gives the same id for the same input. Lowercasing means vehicle ids
        // that differ only in case share a record, and a null vehicle id is put into the string as
        // the text "null".
        row?.id ?: UUID.nameUUIDFromBytes(
            "inucar-repair:${vehicleId?.lowercase()}:${kind.name}".toByteArray(Charsets.UTF_8),
        ).toString()
    }
    // Set to true after the first save, so later saves are marked as updates even though the row
    // parameter stays null until recomposed with fresh data.
    val existed = rememberSaveable { mutableStateOf(row != null) }
    // Read once from the stored row. With no row, the current instant is the default date.
    val baseline = rememberSaveable(stateSaver = repairDraftSaver) {
        mutableStateOf(RepairDraft.read(row?.item, Instant.now().toString()))
    }
    val draft = rememberSaveable(stateSaver = repairDraftSaver) {
        mutableStateOf(baseline.value)
    }
    // Runs after every successful composition and reports whether the draft differs from the last
    // saved baseline.
    SideEffect { onDraftChanged(draft.value.differsFrom(baseline.value)) }
    // Not saveable and reset on pause, so the clear dialog never reappears after the app returns
    // to the foreground.
    val clearVisible = remember { mutableStateOf(false) }
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { clearVisible.value = false }
    val mutation = rememberServiceMutation()
    val haptics = LocalHapticFeedback.current
    val mutex = remember { Mutex() }
    // An empty handler swallows system back while a save or removal runs.
    BackHandler(enabled = mutation.running) {}
    // Saves run one at a time; only changed fields are written.
    suspend fun save(next: RepairDraft) =
        technicalRepairEditorPersist(mutex, row, kind, vehicleId, books, recordId, existed, baseline, next)
    // The page's back action is removed while a mutation is running.
    ServicePage(stringResource(kind.title), onBack = if (!mutation.running) onBack else null) {
        ServiceNote(stringResource(kind.promise))
        Text(repairInterval(kind), style = InUCarType.heading)
        ServiceNote(stringResource(kind.note))
        val status = repairStatus(draft.value.status)
        ServicePicker(
            R.string.service_repair_status_title,
            RepairStatus.entries,
            status,
            { stringResource(it.title) },
            onSelect = { draft.value = draft.value.copy(status = it.name) },
        )
        ServiceField(
            label = R.string.service_mileage,
            value = draft.value.mileage,
            onChange = { draft.value = draft.value.copy(mileage = it) },
            number = true,
        )
        ServiceToggle(
            label = stringResource(R.string.service_remember_date),
            checked = draft.value.hasDate,
            onChange = { draft.value = draft.value.copy(hasDate = it) },
        )
        if (draft.value.hasDate) {
            // The draft date is held as an ISO instant string and must parse, which holds for
            // values written by Instant.toString.
            ServiceDate(R.string.service_repair_date, Instant.parse(draft.value.date)) {
                draft.value = draft.value.copy(date = it.toString())
            }
        }
        ServiceField(
            label = R.string.service_note,
            value = draft.value.note,
            onChange = { draft.value = draft.value.copy(note = it.take(REPAIR_FIELD_LIMIT)) },
            lines = 2,
        )
        // Both saving and attachments wait for a valid mileage entry.
        val canSave = draft.value.mileage.validNumber()
        ServiceSave(mutation, canSave) {
            // The draft is taken at click time, so edits made while the save runs are not part of
            // that save.
            val value = draft.value
            mutation.run({ save(value) }, { haptics.performHapticFeedback(HapticFeedbackType.Confirm) })
        }
        if (canSave) {
            // Attachments need a stored record under recordId. beforeFirstImport saves the current
            // draft first so that record exists.
            ServiceAttachments(
                books = books,
                list = repairList,
                row = row,
                protected = true,
                rowId = recordId,
                beforeFirstImport = { save(draft.value) },
            )
        }
        // Clearing is offered only when the screen opened with a stored row.
        if (row != null) ServiceAction(R.string.service_repair_clear, !mutation.running) {
            clearVisible.value = true
        }
    }
    if (clearVisible.value) ServiceConfirm(
        title = R.string.service_repair_clear_title,
        message = stringResource(R.string.service_repair_clear_message),
        confirm = R.string.service_repair_clear,
        onDismiss = { clearVisible.value = false },
        onConfirm = {
            clearVisible.value = false
            mutation.run({ books.remove(repairList, recordId) }, {
                // Leaving the editor happens only after the removal succeeds.
                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                onBack()
            })
        },
    )
}

internal suspend fun technicalRepairEditorPersist(
    mutex: Mutex,
    row: BookRow?,
    kind: RepairKind,
    vehicleId: String?,
    books: ServiceBooks,
    recordId: String,
    existed: MutableState<Boolean>,
    baseline: MutableState<RepairDraft>,
    next: RepairDraft,
) {
    mutex.withLock {
        // A null old draft means no record has been stored, so fieldsToSave has nothing to compare
        // against.
        val oldDraft = if (existed.value || row != null) baseline.value else null
        val zone = ZoneId.systemDefault()
        val fields = next.fieldsToSave(kind, vehicleId, oldDraft, zone)
        // The third argument tells the book whether this record already exists. When no field
        // changed, no write is made.
        if (fields.isNotEmpty()) books.save(repairList, recordId, existed.value || row != null, fields)
        // Advancing the baseline inside the lock means the next queued save is compared against
        // what was just written.
        existed.value = true
        baseline.value = next
    }
}

/**
 * Maximum length of the free-text note.
 */
private const val REPAIR_FIELD_LIMIT = 200

/**
 * The save list order must match the indices read in restore: status, mileage, hasDate, date,
 * note.
 */
private val repairDraftSaver = listSaver<RepairDraft, String>(
    save = { listOf(it.status, it.mileage, it.hasDate.toString(), it.date, it.note) },
    restore = {
        RepairDraft(
            status = it[0],
            mileage = it[1],
            hasDate = it[2].toBoolean(),
            date = it[3],
            note = it[4],
        )
    },
)
