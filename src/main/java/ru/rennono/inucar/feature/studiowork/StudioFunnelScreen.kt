/*
 * Renders the studio's lead funnel: a compact per-stage summary for the module home, plus a full
 * screen that groups leads by stage. On wide screens with normal text size, every stage shows as a
 * titled column; otherwise filter chips pick one stage to show. Saved leads from the book and
 * inbox dialogs are merged by studioFunnelRows, and the stage counts come from those merged rows.
 * Lead cards and the edit form change data only through StudioWorkspaceState.saveLead, bookLead
 * and removeLead, often passing a follow-up callback to them. Two saveable lead ids, editingLead
 * and losingLead, decide whether the edit form or the lost-reason dialog is open.
 */
package ru.rennono.inucar.feature.studiowork

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.inUCarBrandText

/**
 * The exhaustive when maps each stage to its display string resource, so adding a stage fails to
 * compile until it gets a label here.
 */
private fun StudioLeadStage.label(): Int =
    when (this) {
        StudioLeadStage.new -> R.string.sw_lead_new
        StudioLeadStage.contacted -> R.string.sw_lead_contacted
        StudioLeadStage.booked -> R.string.sw_lead_booked
        StudioLeadStage.lost -> R.string.sw_lead_lost
    }

/**
 * Public counterpart for sources, with the same exhaustive mapping; the other source reuses the
 * sw_act_other string.
 */
fun StudioLeadSource.label(): Int =
    when (this) {
        StudioLeadSource.call -> R.string.sw_lead_call
        StudioLeadSource.site -> R.string.sw_lead_site
        StudioLeadSource.telegram -> R.string.sw_lead_telegram
        StudioLeadSource.whatsapp -> R.string.sw_lead_whatsapp
        StudioLeadSource.instagram -> R.string.sw_lead_instagram
        StudioLeadSource.referral -> R.string.sw_lead_referral
        StudioLeadSource.other -> R.string.sw_act_other
        StudioLeadSource.inucar -> R.string.sw_lead_inucar
    }

@Composable
/** Renders studio demand compactly inside the module home. */
fun StudioFunnelHomeStages(counts: Map<StudioLeadStage, Int>) {
    // Lost leads get no bar; their count is shown as a single text line after the bars.
    val order = StudioLeadStage.entries.filterNot { it == StudioLeadStage.lost }
    // counts.getValue throws for a missing key, so the map must hold every stage. The floor of 1
    // avoids dividing by zero when all counts are 0.
    val widest = order.maxOf { counts.getValue(it) }.coerceAtLeast(1)
    order.forEach { stage ->
        val count = counts.getValue(stage)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Label and bar each take half of the leftover width, and the count text keeps its
            // natural width.
            Text(text = stringResource(stage.label()), modifier = Modifier.weight(1f))
            Box(Modifier.weight(1f)) {
                // Bars are scaled against the largest count with a minimum fill of 0.34. For
                // counts 0, 3 and 6, widest is 6 and the fills are 0.34, 0.5 and 1.0, so an empty
                // stage still shows a short bar.
                LinearProgressIndicator(
                    progress = { (count.toFloat() / widest).coerceAtLeast(0.34f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = InUCarPalette.gold,
                    trackColor = InUCarPalette.separator,
                )
            }
            Text(text = count.toString(), style = InUCarType.dataMedium)
        }
    }
    // Lost leads appear only as this count line.
    Text(stringResource(R.string.sw_lead_lost_count, counts.getValue(StudioLeadStage.lost)))
}

@Composable
/** Shows the leads table and the inbound chat entry point. */
fun StudioFunnelScreen(
    book: StudioBook,
    state: StudioWorkspaceState,
    onOpenChat: ((String?) -> Unit)?,
    onBook: (StudioLeadBooking) -> Unit,
) {
    // The selected chip is stored as the enum name because a String saves directly. It is turned
    // back into a stage with valueOf when the chosen stage is drawn.
    var selectedStage by rememberSaveable { mutableStateOf(StudioLeadStage.new.name) }
    // Id of the lead whose form is open; null means no form. The new-lead button sets it to "",
    // and when no lead's id matches, the form opens with no existing lead.
    var editingLead by rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the lead whose lost-reason dialog is open, or null when the dialog is closed.
    var losingLead by rememberSaveable { mutableStateOf<String?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val openChat = onOpenChat
    // Keyed on whether a chat handler exists, so the inbox is collected only when chat can be
    // opened. repeatOnLifecycle runs the collection while the screen is RESUMED and restarts it
    // after each resume.
    LaunchedEffect(state, lifecycle, openChat != null) {
        if (openChat != null) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { state.collectFunnelInbox() }
        }
    }
    // Without a chat handler the inbox is ignored, so the rows come from saved leads alone.
    val inbox = openChat?.let { state.funnelInbox }
    // Rows are rebuilt only when the lead list or the inbox dialogs change.
    val rows = remember(book.leads, inbox?.dialogs) {
        studioFunnelRows(book.leads, inbox?.dialogs.orEmpty())
    }
    // Counts are taken from the merged rows, so they include incoming inbox rows as well as saved
    // leads.
    val counts = remember(rows) { studioLeadCounts(rows.map(StudioFunnelRow::lead)) }
    // Every lead action is disabled while the state is busy or not editable.
    val editable = state.editable && !state.busy

    // Shared renderer for one stage, used by both layouts. The title with count is shown only in
    // the wide layout, because in the narrow layout the chips already show each count.
    val stageContent: @Composable (StudioLeadStage, Boolean) -> Unit = { stage, showTitle ->
        val stageRows = rows.filter { it.lead.stage == stage }
        Column(
            verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            horizontalAlignment = Alignment.Start,
        ) {
            if (showTitle) {
                Text(
                    text = stringResource(
                        R.string.sw_lead_column_count,
                        stringResource(stage.label()),
                        counts.getValue(stage),
                    ),
                    modifier = Modifier.semantics { heading() },
                    style = InUCarType.heading,
                )
            }
            // The new stage gets its own empty message; every other stage shares a generic one.
            if (stageRows.isEmpty()) {
                InUCarState(
                    kind = InUCarStateKind.Empty,
                    message = stringResource(
                        if (stage == StudioLeadStage.new) R.string.sw_lead_no_new
                        else R.string.sw_lead_empty,
                    ),
                )
            }
            stageRows.forEach { row ->
                val lead = row.lead
                // Incoming rows get a read-only card that can only open the chat for that lead's
                // id. Stage actions are available only on saved leads.
                if (row.incoming) {
                    StudioIncomingLeadCard(
                        lead = lead,
                        onOpen = openChat?.let { chat -> { chat(lead.id) } },
                    )
                } else {
                    // Contact and restore save a copy with the stage set to contacted or new. Edit
                    // and lose only set an id, which opens the matching dialog below.
                    StudioLeadCard(
                        lead = lead,
                        enabled = editable,
                        edit = { editingLead = lead.id },
                        contact = {
                            state.saveLead(lead.copy(stage = StudioLeadStage.contacted))
                        },
                        book = { state.bookLead(lead, onBook) },
                        lose = { losingLead = lead.id },
                        restore = {
                            state.saveLead(lead.copy(stage = StudioLeadStage.new))
                        },
                    )
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The page takes the remaining height, which keeps the new-lead button below it in view.
        StudioDashboardPage(Modifier.weight(1f), InUCarLayout.tableThreshold) {
            StudioDashboardCard {
                Text(stringResource(R.string.sw_funnel_title), style = InUCarType.heading)
            }
            // Opens chat with null rather than a lead id, unlike the incoming-lead cards.
            if (openChat != null) {
                InUCarButton(
                    text = stringResource(R.string.sw_funnel_messages),
                    onClick = { openChat(null) },
                    style = InUCarButtonStyle.Secondary,
                )
            }
            // Loading shows while chat is available but the inbox state has not arrived yet.
            if (openChat != null && inbox == null) StudioDashboardLoading(InUCarSpacing.xs)
            // A failed inbox load shows an offline notice, and the saved leads are still listed.
            if (inbox?.failed == true) {
                InUCarState(
                    kind = InUCarStateKind.Offline,
                    message = stringResource(R.string.sw_funnel_inbox_offline),
                )
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Stage columns side by side only when wide enough and text is not enlarged.
                val wide = maxWidth >= InUCarLayout.wideThreshold &&
                    LocalDensity.current.fontScale < InUCarLayout.verticalFontScale
                // Wide layout shows one column for each stage, including lost.
                if (wide) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                        verticalAlignment = Alignment.Top,
                    ) {
                        StudioLeadStage.entries.forEach { stage ->
                            Box(Modifier.weight(1f)) { stageContent(stage, true) }
                        }
                    }
                } else {
                    // Narrow layout shows a chip per stage with its count, and only the chosen
                    // stage's leads below.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
                            StudioLeadStage.entries.forEach { stage ->
                                FilterChip(
                                    selected = selectedStage == stage.name,
                                    onClick = { selectedStage = stage.name },
                                    label = {
                                        Text(
                                            stringResource(
                                                R.string.sw_lead_stage_count,
                                                stringResource(stage.label()),
                                                counts.getValue(stage),
                                            ),
                                        )
                                    },
                                )
                            }
                        }
                        // valueOf throws on an unknown name; selectedStage is only ever set from
                        // entries names.
                        stageContent(StudioLeadStage.valueOf(selectedStage), false)
                    }
                }
            }
        }

        // The button sits outside the page so it stays in view, with its width capped at the
        // content maximum.
        InUCarButton(
            text = stringResource(R.string.sw_lead_new_title),
            onClick = { editingLead = "" },
            enabled = editable,
            modifier = Modifier
                .widthIn(max = InUCarLayout.contentMaxWidth)
                .padding(horizontal = InUCarSpacing.pageInset, vertical = InUCarSpacing.m),
        )
    }

    // The lookup ignores letter case. With no match, existing is null and the form creates a new
    // lead.
    editingLead?.let { id ->
        val existing = book.leads.firstOrNull { it.id.equals(id, ignoreCase = true) }
        StudioLeadForm(
            existing = existing,
            state = state,
            onClose = { editingLead = null },
            onBook = onBook,
            onLose = { leadId ->
                editingLead = null
                losingLead = leadId
            },
        )
    }
    // If no lead matches the id, for example after deletion, no dialog is drawn.
    losingLead?.let { id ->
        val lead = book.leads.firstOrNull { it.id.equals(id, ignoreCase = true) }
        if (lead != null) {
            StudioLeadLostDialog(
                lead = lead,
                enabled = editable,
                onClose = { losingLead = null },
                onConfirm = { reason ->
                    state.saveLead(
                        lead.copy(
                            stage = StudioLeadStage.lost,
                            lostReason = reason,
                        ),
                    ) { losingLead = null }
                },
            )
        }
    }
}

@Composable
private fun StudioIncomingLeadCard(
    lead: StudioLead,
    onOpen: (() -> Unit)?,
) {
    // onOpen is null when there is no chat handler, and it is passed on as the card's click
    // handler.
    StudioDashboardCard(spacing = InUCarSpacing.xs, onClick = onOpen) {
        Text(lead.title(stringResource(R.string.sw_client)), style = InUCarType.heading)
        Text(lead.car)
        // Incoming cards always show the fixed inucar source label, whatever source the lead
        // holds.
        Text(inUCarBrandText(stringResource(R.string.sw_lead_inucar)), style = InUCarType.label)
    }
}

@Composable
private fun StudioLeadCard(
    lead: StudioLead,
    enabled: Boolean,
    edit: () -> Unit,
    contact: () -> Unit,
    book: () -> Unit,
    lose: () -> Unit,
    restore: () -> Unit,
) {
    // The context is read during composition so the call button's click lambda can start the
    // dialer.
    val context = LocalContext.current
    StudioDashboardCard {
        // A lead without a title falls back to the unnamed-client text.
        Text(lead.title(stringResource(R.string.sw_unnamed_client)), style = InUCarType.heading)
        if (lead.car.isNotBlank()) Text(lead.car)
        Text(inUCarBrandText(stringResource(lead.source.label())))
        if (lead.comment.isNotBlank()) Text(lead.comment)
        // Lost leads show their reason, or the no-reason text when it is null.
        if (lead.stage == StudioLeadStage.lost) {
            Text(
                stringResource(
                    R.string.sw_lead_lost_reason,
                    lead.lostReason ?: stringResource(R.string.sw_lead_no_reason),
                ),
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s)) {
            // Call appears only if the phone has at least one ASCII digit: "+7 (900)" shows it,
            // "n/a" does not.
            if (lead.phone.any { it in '0'..'9' }) {
                InUCarButton(
                    text = stringResource(R.string.sw_call),
                    onClick = { dialStudio(context, lead.phone) },
                    style = InUCarButtonStyle.Text,
                )
            }
            // Edit is not gated by enabled; the form disables its own controls when editing is not
            // allowed.
            InUCarButton(
                text = stringResource(R.string.sw_client_edit),
                onClick = edit,
                style = InUCarButtonStyle.Text,
            )
            // Actions by stage: new gets contacted, book and lost; contacted gets book and lost;
            // booked gets book, labelled as a new order; lost gets only restore.
            if (lead.stage == StudioLeadStage.new) {
                InUCarButton(
                    text = stringResource(R.string.sw_lead_contacted),
                    onClick = contact,
                    enabled = enabled,
                    style = InUCarButtonStyle.Text,
                )
            }
            if (lead.stage != StudioLeadStage.lost) {
                // Booked leads can be booked again, and the label changes to a new order.
                InUCarButton(
                    text = stringResource(
                        if (lead.stage == StudioLeadStage.booked) R.string.sw_new_order
                        else R.string.sw_lead_book,
                    ),
                    onClick = book,
                    enabled = enabled,
                )
            }
            if (lead.stage == StudioLeadStage.lost) {
                InUCarButton(
                    text = stringResource(R.string.sw_lead_restore),
                    onClick = restore,
                    enabled = enabled,
                    style = InUCarButtonStyle.Text,
                )
            }
            if (lead.stage == StudioLeadStage.new || lead.stage == StudioLeadStage.contacted) {
                InUCarButton(
                    text = stringResource(R.string.sw_lead_lost),
                    onClick = lose,
                    enabled = enabled,
                    style = InUCarButtonStyle.Text,
                )
            }
        }
    }
}

@Composable
private fun StudioLeadForm(
    existing: StudioLead?,
    state: StudioWorkspaceState,
    onClose: () -> Unit,
    onBook: (StudioLeadBooking) -> Unit,
    onLose: (String) -> Unit,
) {
    // A new lead's id is generated once and saved, so rotation keeps the same id for the draft.
    var leadID by rememberSaveable { mutableStateOf(existing?.id ?: studioID()) }
    // createdAt is saved as an ISO-8601 string, which Instant.toString produces and Instant.parse
    // reads back when base is built.
    val createdAt = rememberSaveable { mutableStateOf(existing?.createdAt?.toString() ?: studioNow().toString()) }
    var name by rememberSaveable { mutableStateOf(existing?.name.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(existing?.phone.orEmpty()) }
    var car by rememberSaveable { mutableStateOf(existing?.car.orEmpty()) }
    // Source and stage are saved as enum names and turned back into values with valueOf when the
    // lead is rebuilt.
    var source by rememberSaveable { mutableStateOf((existing?.source ?: StudioLeadSource.call).name) }
    var comment by rememberSaveable { mutableStateOf(existing?.comment.orEmpty()) }
    var stage by rememberSaveable { mutableStateOf((existing?.stage ?: StudioLeadStage.new).name) }

    // A new lead starts from an id and a creation time only; every edited field is applied by the
    // copy below.
    val base = existing ?: StudioLead(leadID, createdAt.value.let(Instant::parse))
    val draftStages = listOf(StudioLeadStage.new, StudioLeadStage.contacted)
    // Stage can be changed only on an existing lead in new or contacted. New leads keep base's
    // stage, and booked or lost leads show it as text.
    val stageEditable = existing != null && existing.stage in draftStages
    // The draft lead is rebuilt from the field state on every recomposition, and both confirm and
    // validation use it.
    val lead = base.copy(
        name = name,
        phone = phone,
        car = car,
        source = StudioLeadSource.valueOf(source),
        comment = comment,
        stage = if (stageEditable) StudioLeadStage.valueOf(stage) else base.stage,
    )
    val editable = state.editable && !state.busy

    // Dismissing is ignored while busy, so the form cannot close during a save.
    StudioFormDialog(
        title = if (existing == null) R.string.sw_lead_new_title else R.string.sw_lead_title,
        onDismiss = { if (!state.busy) onClose() },
        confirmEnabled = editable && lead.valid,
        onConfirm = { state.saveLead(lead, onClose) },
        confirmLabel = if (existing == null) R.string.sw_lead_add else R.string.sw_save,
    ) {
        StudioField(name, { name = it }, R.string.sw_name)
        StudioField(phone, { phone = it }, R.string.sw_phone, KeyboardType.Phone)
        StudioField(car, { car = it }, R.string.sw_car)
        // The inucar source is offered only when the existing lead already has it. The user cannot
        // pick it, but such a lead keeps it when saved.
        StudioChoiceField(
            labelRes = R.string.sw_lead_source,
            options = StudioLeadSource.entries
                .filter { it != StudioLeadSource.inucar || existing?.source == it }
                .map { it.name to stringResource(it.label()) },
            selected = source,
            onSelected = { source = it },
            enabled = editable,
        )
        StudioField(comment, { comment = it }, R.string.sw_comment, singleLine = false)
        if (existing != null) {
            if (!stageEditable) {
                Text(
                    if (base.stage == StudioLeadStage.lost) {
                        stringResource(
                            R.string.sw_lead_stage_lost,
                            base.lostReason ?: stringResource(R.string.sw_lead_no_reason),
                        )
                    } else {
                        stringResource(R.string.sw_lead_form_stage, stringResource(base.stage.label()))
                    },
                )
            } else {
                StudioChoiceField(
                    labelRes = R.string.sw_lead_stage,
                    options = draftStages.map { it.name to stringResource(it.label()) },
                    selected = stage,
                    onSelected = { stage = it },
                    enabled = editable,
                )
            }
            // The button is shown for any stage except lost, and changes to a new-order label for
            // booked leads.
            if (base.stage != StudioLeadStage.lost) {
                InUCarButton(
                    text = stringResource(
                        if (base.stage == StudioLeadStage.booked) R.string.sw_new_order
                        else R.string.sw_lead_book,
                    ),
                    onClick = {
                        state.saveLead(lead) {
                            // Booking starts only from the save callback, so the stored lead
                            // carries the edits. Once booking finishes, the form closes before the
                            // result goes to onBook.
                            state.bookLead(lead) {
                                onClose()
                                onBook(it)
                            }
                        }
                    },
                    enabled = editable && lead.valid,
                    style = InUCarButtonStyle.Text,
                )
            }
            // Saves the current edits first, then hands the id to onLose, which opens the
            // lost-reason dialog.
            if (stageEditable) {
                InUCarButton(
                    text = stringResource(R.string.sw_lead_lost),
                    onClick = { state.saveLead(lead) { onLose(existing.id) } },
                    enabled = editable && lead.valid,
                    style = InUCarButtonStyle.Text,
                )
            }
            // Deleting closes the form through the callback passed to removeLead.
            StudioDeleteButton(
                label = R.string.sw_lead_delete,
                title = stringResource(R.string.sw_lead_delete_title),
                enabled = editable,
            ) {
                state.removeLead(existing.id, onClose)
            }
        }
        // The validation message shows for an invalid draft, and also when the state's notice is
        // the save-failed string.
        if (!lead.valid || state.notice == R.string.sw_client_save_failed) {
            Text(stringResource(R.string.sw_lead_validation), color = InUCarPalette.danger)
        }
    }
}

@Composable
private fun StudioLeadLostDialog(
    lead: StudioLead,
    enabled: Boolean,
    onClose: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Free-text reason, saved across configuration changes.
    var reason by rememberSaveable { mutableStateOf("") }
    val fallback = stringResource(R.string.sw_lead_no_reason)
    // Confirm trims the custom text and uses the no-reason text when nothing is left, so "  " is
    // stored as that fallback.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            InUCarButton(
                text = stringResource(R.string.sw_lead_lost),
                onClick = { onConfirm(reason.trim().ifEmpty { fallback }) },
                enabled = enabled,
                style = InUCarButtonStyle.Text,
            )
        },
        dismissButton = {
            InUCarButton(
                text = stringResource(R.string.sw_cancel),
                onClick = onClose,
                style = InUCarButtonStyle.Text,
            )
        },
        title = {
            Text(
                stringResource(
                    R.string.sw_lead_lost_question,
                    lead.title(stringResource(R.string.sw_unnamed_client)),
                ),
            )
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
            ) {
                // Each preset reason confirms at once and stores its localized text, not the
                // resource id.
                listOf(
                    R.string.sw_lead_reason_cost,
                    R.string.sw_lead_reason_other,
                    R.string.sw_lead_reason_no_reply,
                    R.string.sw_lead_reason_changed,
                    R.string.sw_lead_reason_profile,
                ).forEach { option ->
                    val text = stringResource(option)
                    InUCarButton(
                        text = text,
                        onClick = { onConfirm(text) },
                        enabled = enabled,
                        style = InUCarButtonStyle.Text,
                    )
                }
                // Multi-line custom reason, used only by the confirm button.
                StudioField(
                    value = reason,
                    onValueChange = { reason = it },
                    label = R.string.sw_lead_reason_custom,
                    singleLine = false,
                )
            }
        },
    )
}

// Opens the dialer with the number filled in; nothing is called.
internal fun dialStudio(context: Context, phone: String) {
    // Uri.fromParts encodes the phone as the tel number. If no app handles ACTION_DIAL, the
    // exception is caught and the tap does nothing.
    try {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
    } catch (_: ActivityNotFoundException) {
    }
}
