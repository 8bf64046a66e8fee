package ru.rennono.inucar.feature.studiowork

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imeNestedScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.studios.StudioHeading
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * Returns a plain Modifier while the keyboard is hidden, so nothing intercepts scrolling then.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun studioOrderImeDismissal(): Modifier {
    val visible = WindowInsets.isImeVisible
    if (!visible) return Modifier
    // imeNestedScroll relies on window inset animation control, which exists from API 30.
    if (Build.VERSION.SDK_INT >= 30) return Modifier.imeNestedScroll()
    // Older platforms: scrolling the form hides the keyboard and clears focus.
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on the focus manager and keyboard controller so the connection never calls stale
    // instances.
    val connection = remember(focus, keyboard) {
        StudioLegacyImeDismissal {
            keyboard?.hide()
            focus.clearFocus()
        }
    }
    return Modifier.nestedScroll(connection)
}

/**
 * Turns an ISO yyyy-MM-dd date into local midnight in the given zone. A null or unparsable date
 * yields now. At UTC+3, midnight becomes 21:00 UTC of the previous day.
 */
fun studioEditorInitialAcceptance(
    initialDate: String?,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): Instant {
    val selected = initialDate
        ?.let { raw -> runCatching { LocalDate.parse(raw) }.getOrNull() }
        ?.atStartOfDay(zone)
        ?.toInstant()
    return selected ?: now
}

@Composable
fun StudioOrderEditor(
    book: StudioBook,
    state: StudioWorkspaceState,
    order: StudioOrder?,
    initialClient: String?,
    initialDate: String?,
    initialCar: String? = null,
    onSaved: (StudioOrder) -> Unit,
) {
    // Kept as an ISO string because rememberSaveable needs a bundle-friendly type. One anchor
    // survives recreation, so a new order's createdAt and its default acceptance time stay fixed
    // however often the screen is rebuilt.
    var creationAnchor by rememberSaveable { mutableStateOf(studioNow().toString()) }
    // Generated once and saved, so every save tap from this editor uses the same order id instead
    // of minting a new one.
    var orderId by rememberSaveable { mutableStateOf(order?.id ?: studioID()) }
    var clientId by rememberSaveable {
        mutableStateOf(order?.clientID ?: initialClient)
    }
    var carId by rememberSaveable {
        mutableStateOf(
            if (order != null) order.carID else initialCar?.let { studioInitialCar(book.cars, initialClient, it) },
        )
    }
    var search by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf<String?>(null) }
    var status by rememberSaveable { mutableStateOf<String?>(null) }
    // Computed once from the anchor, so the fallback to "now" does not drift on recomposition.
    val preselectedAccepted = rememberSaveable {
        studioEditorInitialAcceptance(
            initialDate = initialDate,
            now = Instant.parse(creationAnchor),
        ).toString()
    }
    // Null means the user has not picked a date yet. The fallbacks are resolved in shownAccepted.
    var accepted by rememberSaveable { mutableStateOf<String?>(null) }
    var due by rememberSaveable { mutableStateOf<String?>(null) }
    var dueSet by rememberSaveable { mutableStateOf(false) }
    // Precedence is the user's edit, then the order's acceptedOn, then its createdAt, then the
    // preselected value.
    val shownAccepted = accepted?.let(Instant::parse) ?: order?.acceptedOn
        ?: order?.createdAt ?: Instant.parse(preselectedAccepted)
    // dueSet separates "not touched" from "cleared". With dueSet true, a null due means the date
    // was removed.
    val shownDue = if (dueSet) due?.let(Instant::parse) else order?.dueOn
    var clientDialog by rememberSaveable { mutableStateOf(false) }
    var carDialog by rememberSaveable { mutableStateOf(false) }
    val client = book.client(clientId)
    // Cars are listed oldest first, so their order stays stable as new ones are added.
    val clientCars = remember(book.cars, client) {
        client?.let { book.carsFor(it.id).sortedBy { car -> car.createdAt } }.orEmpty()
    }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val haptic = LocalHapticFeedback.current
    // Controls are also locked while the workspace is busy, so a save cannot start twice.
    val editable = state.editable && !state.busy
    // A null note means untouched, so the order's stored note is shown.
    val currentNote = note ?: order?.note.orEmpty()
    // Three flags, in order: client chosen, chosen car belongs to that client (id compared
    // case-insensitively), and a non-blank note. The step cards below index this list by position.
    val stepStates = listOf(client != null, clientCars.any { it.id.equals(carId, true) }, currentNote.isNotBlank())
    // Keyed by lowercased id to match the case-insensitive lookup in the client list.
    val orderCounts = remember(book.orders) { book.orders.groupingBy { it.clientID.lowercase() }.eachCount() }
    // The selected client is always listed first, even if it does not match the search. A blank
    // search shows only the six newest other clients, so the list has six or seven entries.
    val clientMatches = remember(book, search, client) {
        val matched = book.clients
            .filter { item -> studioMatchesClient(item, book.carsFor(item.id), search) }
            .sortedByDescending { item -> item.createdAt }
        val visible = if (search.isBlank()) matched.take(6) else matched
        (listOfNotNull(client) + visible.filterNot { it == client })
    }
    val editorModifier = Modifier.imePadding()
    val imeDismissal = studioOrderImeDismissal()
    StudioOrderPage(
        modifier = editorModifier,
        bottomModifier = imeDismissal,
        bottomBar = {
            InUCarButton(
                text = stringResource(if (order == null) R.string.w3_orders_create_with_work else R.string.sw_save),
                enabled = client != null && editable,
                onClick = {
                    val selected = client ?: return@InUCarButton
                    dismissKeyboard(keyboard, focus)
                    haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                    val existing = if (order != null) {
                        // When editing, the latest copy is re-read from the workspace so the saved
                        // order carries its current revision. If that order no longer exists, the
                        // tap does nothing.
                        state.book?.order(order.id) ?: return@InUCarButton
                    } else {
                        null
                    }
                    val base = existing ?: StudioOrder(
                        id = orderId,
                        number = 0,
                        createdAt = Instant.parse(creationAnchor),
                        clientID = selected.id,
                        status = StudioOrderStatus.new,
                    )
                    val saved = base.copy(
                        clientID = selected.id,
                        carID = carId,
                        note = note?.trim() ?: existing?.note ?: "",
                        status = status?.let(StudioOrderStatus::valueOf) ?: existing?.status ?: StudioOrderStatus.new,
                        acceptedOn = accepted?.let(Instant::parse)
                            ?: if (existing == null) shownAccepted else existing.acceptedOn,
                        dueOn = if (dueSet) shownDue else existing?.dueOn,
                    )
                    state.saveOrder(saved, order == null, onSaved)
                },
            )
        },
    ) {
        // Progress is shown only when creating an order.
        if (order == null) {
            StudioCard {
                Text(stringResource(R.string.w3_orders_new_order), style = InUCarType.stamp)
                val filled = stepStates.count { it }
                // Screen readers get this progress string in place of the visible text.
                val progress = stringResource(R.string.w4_studio_orders_steps_progress, filled.toString())
                Text(
                    text = stringResource(R.string.w3_orders_steps_filled, filled.toString()),
                    modifier = Modifier.clearAndSetSemantics { contentDescription = progress },
                    style = InUCarType.support,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One bar per step, in stepStates order, gold once done.
                    stepStates.forEach { done ->
                        Box(
                            Modifier
                                .weight(1f)
                                .height(InUCarSpacing.xs)
                                .background(
                                    if (done) InUCarPalette.gold else InUCarPalette.raised,
                                    RoundedCornerShape(InUCarRadius.small),
                                ),
                        )
                    }
                }
            }
        }
        StudioCard {
            StudioOrderStep(R.string.w3_orders_step_contact, stepStates[0])
            StudioSearchField(
                search,
                { search = it },
                R.string.w3_orders_client_search,
                editable,
                R.string.w4_studio_orders_clear,
            )
            // This cannot appear while a client is selected, because clientMatches then always
            // holds that client.
            if (search.isNotBlank() && clientMatches.isEmpty()) {
                InUCarState(InUCarStateKind.Empty, stringResource(R.string.w3_orders_client_not_found))
            }
            clientMatches.forEach { item ->
                val selected = item.id.equals(clientId, true)
                val border = studioOrderChoiceBorder(editable, selected)
                FilterChip(
                    selected = selected,
                    onClick = {
                        if (!selected) {
                            haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                            clientId = item.id
                            carId = null
                        }
                    },
                    label = {
                        Row(
                            Modifier.padding(vertical = InUCarSpacing.s),
                            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            StudioClientAvatar(item.name, InUCarLayout.minimumTarget)
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(item.name, style = InUCarType.heading)
                                val orders = orderCounts[item.id.lowercase()] ?: 0
                                // Zero visits uses its own label rather than the plural resource.
                                val orderLabel = if (orders == 0) {
                                    stringResource(R.string.w3_orders_contact_new)
                                } else {
                                    pluralStringResource(R.plurals.w3_orders_contact_visits, orders, orders)
                                }
                                // A blank phone is dropped so no stray separator is shown.
                                Text(
                                    text = listOf(item.phone, orderLabel)
                                        .filter { it.isNotBlank() }
                                        .joinToString(" · "),
                                    style = InUCarType.support,
                                )
                            }
                            if (selected) StudioOrderSelectionMark()
                        }
                    },
                    enabled = editable,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = InUCarLayout.minimumTarget),
                    border = border,
                )
            }
            InUCarButton(
                text = stringResource(R.string.w3_orders_new_contact),
                style = InUCarButtonStyle.Secondary,
                enabled = editable,
                onClick = {
                    dismissKeyboard(keyboard, focus)
                    haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                    clientDialog = true
                },
            )
        }
        StudioCard {
            StudioOrderStep(R.string.w3_orders_step_car, stepStates[1])
            if (client == null) {
                InUCarState(InUCarStateKind.Empty, stringResource(R.string.sw_no_contact))
            } else {
                clientCars.forEach { item ->
                    val selected = item.id.equals(carId, true)
                    val border = studioOrderChoiceBorder(editable, selected)
                    FilterChip(
                        selected = selected,
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                            carId = if (selected) null else item.id
                        },
                        label = {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = InUCarSpacing.s),
                                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    item.summary,
                                    Modifier.weight(1f),
                                    style = InUCarType.body,
                                )
                                if (selected) StudioOrderSelectionMark()
                            }
                        },
                        enabled = editable,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = InUCarLayout.minimumTarget),
                        border = border,
                    )
                }
                InUCarButton(
                    text = stringResource(R.string.w3_orders_new_car),
                    style = InUCarButtonStyle.Secondary,
                    enabled = editable,
                    onClick = {
                        dismissKeyboard(keyboard, focus)
                        haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                        carDialog = true
                    },
                )
            }
        }
        StudioCard {
            StudioOrderStep(R.string.w3_orders_step_note, stepStates[2])
            StudioField(
                currentNote,
                { note = studioOrderNote(it) },
                R.string.w3_orders_order_note,
                singleLine = false,
                minLines = 6,
                enabled = editable,
            )
            StudioDateField(
                shownAccepted,
                R.string.sw_accepted,
                editable,
            ) { accepted = it.toString() }
            StudioDateField(
                shownDue,
                R.string.sw_due,
                editable,
            ) {
                due = it.toString()
                dueSet = true
            }
            if (shownDue != null) {
                InUCarButton(
                    text = stringResource(R.string.sw_remove_due),
                    style = InUCarButtonStyle.Text,
                    enabled = editable,
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                        due = null
                        dueSet = true
                    },
                )
            }
            // Status is editable only for existing orders. A new order is always saved as new.
            if (order != null) {
                StudioHeading(R.string.sw_status)
                // Stored as the enum name to stay saveable. It is only ever set from a valid name.
                val current = status?.let(StudioOrderStatus::valueOf) ?: order.status
                StudioOrderStages(current, editable) { status = it.name }
            }
        }
        val createError = if (order == null) R.string.sw_create_error else R.string.sw_save_error
        // Only the error that matches this mode is shown. Other notices are ignored here.
        if (state.notice == createError) {
            InUCarState(InUCarStateKind.Error, stringResource(createError))
        }
    }
    if (clientDialog) {
        StudioClientDialog(
            client = null,
            clients = book.clients,
            enabled = editable,
            onClose = { clientDialog = false },
            onExisting = { existing ->
                if (!existing.id.equals(clientId, true)) carId = null
                clientId = existing.id
                search = ""
                clientDialog = false
            },
            onSave = { value -> state.saveClient(value) {
                // Selection changes only inside the completion passed to saveClient, so a failed
                // save leaves the dialog open with its notice.
                clientId = value.id
                carId = null
                search = ""
                clientDialog = false
            } },
            notice = state.notice,
        )
    }
    // A car needs an owner, so the dialog opens only while a client is selected.
    if (carDialog && client != null) {
        StudioCarDialog(null, client.id, book, state, { carDialog = false }) { item ->
            carId = item.id
            carDialog = false
        }
    }
}

// The chosen client or car is framed in gold; the others keep the plain control border.
@Composable
private fun studioOrderChoiceBorder(enabled: Boolean, selected: Boolean): BorderStroke =
    FilterChipDefaults.filterChipBorder(
        enabled = enabled,
        selected = selected,
        borderColor = InUCarPalette.border,
        selectedBorderColor = InUCarPalette.gold,
        selectedBorderWidth = 1.dp,
    )

@Composable
private fun StudioOrderSelectionMark() {
    // Purely visual: chip selection already exposes the selected state to accessibility.
    Text("✓", Modifier.clearAndSetSemantics { }, color = InUCarPalette.gold, style = InUCarType.heading)
}

@Composable
private fun StudioOrderStep(label: Int, done: Boolean) {
    val state = if (done) stringResource(R.string.w3_orders_step_done) else null
    Row(
        Modifier.semantics(mergeDescendants = true) {
            heading()
            if (state != null) stateDescription = state
        },
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val color = if (done) InUCarPalette.gold else InUCarPalette.secondaryText
        Text(stringResource(label), color = color, style = InUCarType.stamp)
        if (done) Text("✓", Modifier.clearAndSetSemantics { }, color = color, style = InUCarType.label)
    }
}

@Composable
fun StudioClientDialog(
    client: StudioClient?,
    clients: List<StudioClient>,
    enabled: Boolean,
    onClose: () -> Unit,
    onExisting: (StudioClient) -> Unit,
    onSave: (StudioClient) -> Unit,
    notice: Int? = null,
) {
    var name by rememberSaveable { mutableStateOf(client?.name.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(client?.phone.orEmpty()) }
    var comment by rememberSaveable { mutableStateOf(client?.comment.orEmpty()) }
    var organization by rememberSaveable { mutableStateOf(client?.organization.orEmpty()) }
    var inn by rememberSaveable { mutableStateOf(client?.inn.orEmpty()) }
    // Duplicates by phone are checked only when creating. While a match exists, saving is disabled
    // and the existing client is offered instead.
    val duplicate = if (client == null) studioDuplicateClient(clients, phone, null) else null
    val title = if (client == null) R.string.sw_new_client else R.string.sw_client
    StudioFormDialog(
        title = title,
        onDismiss = onClose,
        confirmEnabled = enabled && name.isNotBlank() && duplicate == null,
        onConfirm = {
            onSave(StudioClient(
                id = client?.id ?: studioID(),
                createdAt = client?.createdAt ?: studioNow(),
                name = name.trim(),
                phone = phone.trim(),
                comment = comment.trim(),
                organization = organization.nonBlank(),
                inn = inn.nonBlank(),
            ))
        },
    ) {
        // The name is capped at 80 characters.
        StudioField(name, { name = it.take(80) }, R.string.sw_name)
        StudioField(
            phone,
            { phone = it.filter { char -> char.isDigit() || char in "+ -()" }.take(20) },
            R.string.sw_phone,
            KeyboardType.Phone,
            error = duplicate != null,
        )
        if (duplicate != null) {
            InUCarState(InUCarStateKind.Error, stringResource(R.string.sw_duplicate_client, duplicate.name))
            InUCarButton(
                stringResource(R.string.sw_open_existing_client),
                { onExisting(duplicate) },
                style = InUCarButtonStyle.Text,
            )
        }
        StudioHeading(R.string.sw_organization)
        StudioField(organization, { organization = it }, R.string.sw_optional_company)
        // The INN keeps digits only, up to 12.
        StudioField(inn, { inn = it.filter(Char::isDigit).take(12) }, R.string.sw_inn, KeyboardType.Number)
        StudioField(comment, { comment = studioOrderNote(it) }, R.string.sw_client_note, singleLine = false)
        if (notice == R.string.sw_client_save_failed) {
            InUCarState(InUCarStateKind.Error, stringResource(notice))
        }
    }
}

@Composable
fun StudioFormDialog(
    title: Int,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    confirmLabel: Int = R.string.sw_save,
    form: @Composable ColumnScope.() -> Unit,
) {
    // The form scrolls inside the dialog. Cancel is always enabled and only confirm is gated.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            InUCarButton(
                text = stringResource(confirmLabel),
                onClick = onConfirm,
                style = InUCarButtonStyle.Text,
                enabled = confirmEnabled,
            )
        },
        dismissButton = { InUCarButton(stringResource(R.string.sw_cancel), onDismiss, style = InUCarButtonStyle.Text) },
        title = { Text(stringResource(title), style = InUCarType.title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                horizontalAlignment = Alignment.Start,
            ) { form() }
        },
        containerColor = InUCarPalette.elevated,
    )
}

/**
 * Returns the trimmed text, or null when nothing is left, so blank optional fields are stored as
 * null.
 */
private fun String.nonBlank(): String? = trim().ifEmpty { null }

/**
 * Hides the keyboard and clears focus before actions that open dialogs or save.
 */
private fun dismissKeyboard(keyboard: SoftwareKeyboardController?, focus: FocusManager) {
    keyboard?.hide()
    focus.clearFocus()
}
