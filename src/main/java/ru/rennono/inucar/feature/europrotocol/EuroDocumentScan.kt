/*
 * Turns scanned pages into text lines and lets the user pass one to form fields through apply.
 * recognizeEuroScan collects lines from up to three pages, and euroScanOutcome maps that Result to
 * an EuroScanOutcome. EuroDriverScan shows the scanner in a secure full-screen dialog and stores
 * the outcome in a view-model-held EuroScanResultState, keyed by a saved random form id so it
 * survives configuration changes. It then lists the lines in an AlertDialog until the outcome is
 * cleared.
 */
package ru.rennono.inucar.feature.europrotocol

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import ru.rennono.inucar.ui.design.InUCarLayout
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.ui.design.InUCarStateAction
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType

// Succeeds if at least one of the first three pages was recognized; otherwise fails with the last error.
internal suspend fun recognizeEuroScan(
    pages: List<ByteArray>,
    recognize: suspend (ByteArray) -> List<String>,
): Result<List<String>> {
    // Lines from pages that succeed are kept even if other pages fail, e.g. page 1 gives ["A"] and
    // page 2 throws, so the result is success ["A"].
    val lines = mutableListOf<String>()
    // An empty page list counts as recognized, so it yields success with no lines.
    var recognized = pages.isEmpty()
    var failure: Exception? = null
    // Pages after the third are never passed to recognize.
    pages.take(3).forEach { page ->
        try {
            lines += recognize(page)
            recognized = true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            failure = error
        }
    }
    // When this is reached with recognized false, at least one page threw, so failure holds the
    // last error.
    return if (recognized) Result.success(lines) else Result.failure(checkNotNull(failure))
}

/**
 * Each entry is split on line breaks and blank lines are dropped, e.g. ["AB\n\nC", " "] becomes
 * ["AB", "C"]; null stays null.
 */
internal fun euroRecognizedLines(result: List<String>?): List<String>? =
    result?.flatMap { it.lines() }?.filter { it.isNotBlank() }

/**
 * A success becomes Recognized with the split lines, which may be empty. A failure that is a
 * cancellation is rethrown, and any other failure becomes Failed.
 */
internal fun euroScanOutcome(result: Result<List<String>>): EuroScanOutcome {
    val failure = result.exceptionOrNull() ?: return euroRecognizedLines(result.getOrNull())
        ?.let(EuroScanOutcome::Recognized)
        ?: EuroScanOutcome.Cancelled
    if (failure is CancellationException) throw failure
    return EuroScanOutcome.Failed
}

@Composable
internal fun EuroDriverScan(
    scanner: EuroDocumentScanner,
    apply: (EuroScanField, String) -> Unit,
) {
    val activity = LocalActivity.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Held by the view model, so a stored outcome outlives recomposition and rotation. The
    // separate form id picks this composable's entry.
    val state: EuroScanResultState = viewModel { EuroScanResultState() }
    val form = rememberSaveable { UUID.randomUUID().toString() }
    // A non-null token opens the scanner dialog, and each scan request sets a fresh one. Selection
    // is not saveable and resets after rotation.
    var reviewing by rememberSaveable { mutableStateOf<String?>(null) }
    var selection by remember { mutableStateOf<Int?>(null) }
    EuroScanDispose(activity, state, form)
    // Setting a new token shows the scanner dialog below.
    EuroAction(R.string.europrotocol_scan, reviewing == null, false) { reviewing = UUID.randomUUID().toString() }
    if (!scanner.recognitionAvailable) {
        Text(stringResource(R.string.europrotocol_ocr_unavailable), style = InUCarType.support)
    }
    // SecureOn keeps the scanner window out of screenshots, and full width with fillMaxSize makes
    // it fill the screen.
    reviewing?.let { document ->
        Dialog(
            onDismissRequest = { reviewing = null },
            properties = DialogProperties(
                securePolicy = SecureFlagPolicy.SecureOn,
                usePlatformDefaultWidth = false,
            ),
        ) {
            Box(Modifier.fillMaxSize()) {
                // Main.immediate runs the store at once when already on the main thread, so the
                // state update and dialog close happen there.
                scanner.ScanResult { result -> scope.launch(Dispatchers.Main.immediate) { storeEuroScan(document, state, form, result) { reviewing = null } } }
            }
        }
    }
    // Nothing below is composed until this form has an outcome.
    val outcome = state.outcomeFor(form) ?: return
    // Failed and Cancelled outcomes give an empty list, which leads to the state view instead of
    // the list.
    val lines = (outcome as? EuroScanOutcome.Recognized)?.lines.orEmpty()
    AlertDialog(
        onDismissRequest = { selection = null; state.clear(form) },
        confirmButton = {
            EuroTextAction(R.string.europrotocol_close) {
                selection = null
                state.clear(form)
            }
        },
        title = { Text(stringResource(R.string.europrotocol_scan)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Failed shows the error state, while an empty Recognized or Cancelled outcome
                // shows the empty state. Retry clears the outcome and issues a new token to reopen
                // the scanner.
                if (lines.isEmpty()) {
                    InUCarState(
                        kind = if (outcome == EuroScanOutcome.Failed) InUCarStateKind.Error else InUCarStateKind.Empty,
                        message = stringResource(if (scanner.recognitionAvailable) R.string.europrotocol_scan_empty else R.string.europrotocol_ocr_unavailable),
                        action = InUCarStateAction(stringResource(R.string.europrotocol_retry)) {
                            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                            selection = null
                            state.clear(form)
                            reviewing = UUID.randomUUID().toString()
                        },
                    )
                } else {
                    // weight with fill false lets the list shrink to its content but stay within
                    // the dialog's height.
                    LazyColumn(Modifier.weight(1f, fill = false)) {
                        item {
                            Text(stringResource(R.string.europrotocol_scan), style = InUCarType.support)
                        }
                        // Selection only marks a card. Each action uses its own line, and applying
                        // a line leaves the dialog open.
                        itemsIndexed(lines) { index, line ->
                            EuroChoiceCard(line, selection == index, stringResource(R.string.europrotocol_selected), Modifier.euroMinimumTarget()) {
                                selection = index
                            }
                            EuroTextAction(R.string.europrotocol_use_button) {
                                haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                                apply(EuroScanField.LastName, line)
                            }
                            EuroTextAction(R.string.europrotocol_use_leading_digits) {
                                // Only the leading digits are taken, capped at EURO_PHONE_LENGTH,
                                // so "79161234567 Ivanov" gives "79161234567", and a line starting
                                // with a letter gives "".
                                apply(EuroScanField.Phone, line.takeWhile(Char::isDigit).take(EURO_PHONE_LENGTH))
                            }
                            // The plate action appears only for lines with at least one digit, and
                            // it passes the whole line.
                            if (line.any(Char::isDigit)) {
                                EuroTextAction(R.string.europrotocol_use_digits) { apply(EuroScanField.LicensePlate, line) }
                            }
                        }
                    }
                }
            }
        },
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    )
}

// Keeps the outcome of this form's scan, then closes the scanner.
private fun storeEuroScan(
    document: String,
    state: EuroScanResultState,
    form: String,
    result: Result<List<String>>,
    close: () -> Unit,
) {
    // A cancellation failure is rethrown from euroScanOutcome here, ending the coroutine before
    // set or close run.
    state.set(form, euroScanOutcome(result))
    close()
}

/**
 * Gives a row at least the design system's minimum touch-target height.
 */
internal fun Modifier.euroMinimumTarget(): Modifier = heightIn(min = InUCarLayout.minimumTarget)

// One recognised line to pick; the selected one is marked for screen readers too.
@Composable
private fun EuroChoiceCard(text: String, selected: Boolean, selectedLabel: String, modifier: Modifier, onClick: () -> Unit) {
    // The whole row is the selectable radio target. The RadioButton's onClick is null so it does
    // not take clicks of its own, and the state description is set only on the selected row.
    Row(
        modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .semantics { if (selected) stateDescription = selectedLabel },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(text, style = InUCarType.body)
    }
}
