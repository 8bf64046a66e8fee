/*
 * Runs text recognition for a paper draft and lets the user copy recognized lines into its fields.
 * The draft holds the shared state: a pending scan ID opens a full-width capture dialog, and a
 * recognition result opens a second dialog that lists the lines. Picking a line and then a field
 * button writes that line into the field, and the draft's road type decides which fields are
 * offered.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import java.util.UUID

import kotlin.collections.emptyList

import ru.rennono.inucar.R
import ru.rennono.inucar.feature.europrotocol.EuroDocumentScanner
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

/**
 * The scan button is disabled while an ID is pending, so this button can't start a second capture
 * until the ID is cleared.
 */
@Composable
internal fun PaperTextScan(draft: PaperDraft, scanner: EuroDocumentScanner, enabled: Boolean) {
    val scope = rememberCoroutineScope()
    // Read once so the button state and the capture dialog agree within the same composition.
    val pageTicket = draft.textScanTicket
    InUCarButton(
        text = stringResource(R.string.europrotocol_scan),
        onClick = { draft.textScanTicket = UUID.randomUUID().toString() },
        style = InUCarButtonStyle.Secondary,
        enabled = enabled && pageTicket == null
    )
    val pickerTicket = pageTicket
    if (pickerTicket != null) {
        // Dismissing only clears the ID and leaves any recognized result in place.
        val clearPickerTicket = remember(draft) { { draft.textScanTicket = null } }
        // SecureOn asks the window to block screenshots and screen recording while the capture is
        // shown.
        Dialog(
            onDismissRequest = clearPickerTicket,
            properties = DialogProperties(
                securePolicy = SecureFlagPolicy.SecureOn,
                usePlatformDefaultWidth = false
            )
        ) {
            PaperTextScanCapture(scanner, scope, draft, pickerTicket)
        }
    }
    // Nothing more is drawn until a Result exists, and a failed Result still opens the dialog with
    // an empty list.
    val scan = draft.recognizedLines ?: return
    val lines = scan.getOrNull().orEmpty()
    // Field values taken from a recognized line are capped at 100 characters.
    val fields: List<Pair<Int, (String) -> Unit>> = when (draft.type) {
        // With no type chosen, lines can still be selected, but no field buttons appear under
        // them.
        null -> emptyList()
        RoadType.REGISTRATION -> listOf(
            R.string.papers_registration_number to { it: String -> draft.number = it.take(100) }
        )
        RoadType.POLICY -> listOf(
            R.string.papers_policy_series to { it: String -> draft.series = it.take(100) },
            R.string.papers_policy_number to { it: String -> draft.number = it.take(100) },
            R.string.papers_policy_insurer to { it: String -> draft.insurer = it.take(100) }
        )
    }
    // Keyed on the result, so a new scan clears the earlier selection.
    val selectedLine = remember(scan) { mutableStateOf<String?>(null) }
    val clearScan = remember(draft) { { closeTextScan(draft) } }
    AlertDialog(
        onDismissRequest = clearScan,
        confirmButton = {
            InUCarButton(
                text = stringResource(R.string.papers_done),
                onClick = remember(draft) { { closeTextScan(draft) } },
                style = InUCarButtonStyle.Text
            )
        },
        title = { Text(text = stringResource(R.string.europrotocol_scan_title)) },
        text = {
            Column {
                // This branch covers both a failed scan, shown as an error, and a successful scan
                // that found no lines.
                if (lines.isEmpty()) {
                    InUCarState(
                        kind = if (scan.isFailure) InUCarStateKind.Error else InUCarStateKind.Empty,
                        message = stringResource(R.string.europrotocol_scan_empty)
                    )
                } else {
                    Text(
                        text = stringResource(R.string.europrotocol_scan_help),
                        style = InUCarType.support
                    )
                    // Weight without fill lets the list shrink to its content but scroll instead
                    // of growing the dialog past the screen.
                    LazyColumn(
                        modifier = Modifier.weight(1f, fill = false)
                    ) {
                        itemsIndexed(lines) { index, line ->
                            PaperTextScanItem(index, line, selectedLine, fields)
                        }
                    }
                }
            }
        },
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn
        )
    )
}

// One recognised line: a tap selects it, then a field button copies it into that field.
@Composable
private fun PaperTextScanItem(index: Int, line: String, selectedLine: MutableState<String?>, fields: List<Pair<Int, (String) -> Unit>>) {
    // The index keeps repeated text apart: lines "A", "B", "A" give keys "0:A", "1:B", "2:A", so
    // tapping the third line does not also open the first.
    val key = "$index:$line"
    Column(Modifier.fillMaxWidth()) {
        InUCarButton(
            text = line,
            onClick = { selectedLine.value = if (selectedLine.value == key) null else key },
            style = InUCarButtonStyle.Text,
        )
        // Only one line at a time shows field buttons, and tapping the selected line again
        // deselects it.
        if (selectedLine.value == key) {
            // Each button passes the whole line to its setter, which applies the length cap, and
            // then clears the selection.
            fields.forEach { (label, assign) ->
                InUCarButton(
                    text = stringResource(label),
                    onClick = { assign(line); selectedLine.value = null },
                    style = InUCarButtonStyle.Secondary,
                )
            }
        }
    }
}
