/*
 * Builds parts of the classic dossier screen. An answer dialog body saves its text through a
 * suspend callback launched in a scope it is given, and busy and error flags drive the field,
 * status rows and buttons. An extension turns a market snapshot into a JSON source section with
 * shared provenance. Small helpers read or write Compose state holders the caller passes in.
 */
package ru.rennono.inucar.feature.dossier

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.formatNumber
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarStateKind
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarState
import ru.rennono.inucar.feature.garage.MarketSnapshot

// Card content of the answer dialog: title, answer field, status and save/cancel buttons.
@Composable
private fun ColumnScope.classicAnswerDialogBody(
    titleRes: Int,
    scope: CoroutineScope,
    onSave: suspend (String) -> Unit,
    onCancel: () -> Unit,
    textState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<Boolean>,
) {
    var text by textState
    var busy by busyState
    var error by errorState
    // Busy is set before launching so the field and both buttons disable at once, and error is
    // cleared so a retry starts clean. The finally block resets busy after both success and
    // failure.
    val saveAnswer: () -> Unit = {
        busy = true
        error = false
        scope.launch {
            try {
                // Text is read when the coroutine runs. The field is disabled while busy, so this
                // is the text the user saw.
                onSave(text)
            } catch (e: Exception) {
                error = true
            } finally {
                busy = false
            }
        }
    }
    Column(
        modifier = Modifier.verticalScroll(state = rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
    ) {
        Text(
            text = stringResource(titleRes),
            modifier = Modifier.semantics { heading() },
            style = InUCarType.title,
        )
        val value = text
        // Every edit recomputes the error flag, so an earlier save error also clears once the user
        // types text within the limit. For example, a paste reaching 131073 characters keeps the
        // old text and shows the error.
        OutlinedTextField(
            value = value,
            onValueChange = { newValue: String ->
                // Input longer than the storage limit is flagged and not taken over
                error = newValue.length > 131072
                if (!error) {
                    text = newValue
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text(stringResource(R.string.garage_classic_answer_label)) },
            isError = error,
            maxLines = 6,
            minLines = 3,
        )
        if (error) {
            InUCarState(
                kind = InUCarStateKind.Error,
                message = stringResource(R.string.garage_write_error),
            )
        }
        if (busy) {
            InUCarState(
                kind = InUCarStateKind.Loading,
                message = stringResource(R.string.garage_classic_busy),
            )
        }
        val saveLabel = stringResource(R.string.save)
        // Blank input such as three spaces keeps saving disabled, as does a save in progress.
        val canSave = !busy && text.isNotBlank()
        InUCarButton(
            text = saveLabel,
            onClick = saveAnswer,
            enabled = canSave,
        )
        InUCarButton(
            text = stringResource(R.string.cancel),
            onClick = onCancel,
            style = InUCarButtonStyle.Text,
            enabled = !busy,
        )
    }
}

/**
 * Maps the snapshot to a marketValue source section. The labels and basis text come from the
 * caller, and the context only formats the price in rubles.
 */
internal fun MarketSnapshot.marketSection(
    context: Context,
    basis: String,
    provider: String,
    priceLabel: String,
    analogsLabel: String,
): JsonObject {
    // One provenance object, timestamped from receivedAtMs in epoch milliseconds, is shared by the
    // section and every entry.
    val provenance =
        classicProvenance(
            "mgk-market-price",
            provider,
            Instant.ofEpochMilli(receivedAtMs),
        )
    // With no numeric price the list is empty. Otherwise it holds the price entry, annotated with
    // the band text, and adds an analog entry only for a positive count. For example, a price with
    // analogCount 0 yields one entry.
    val facts =
        report.numericPrice?.let { price ->
            buildList {
                add(
                    classicEntry(
                        priceLabel,
                        context.getString(R.string.vehicle_rubles,
                            formatNumber(price)),
                        report.bandText,
                        provenance,
                    ),
                )
                if (report.analogCount > 0) {
                    add(
                        classicEntry(
                            analogsLabel,
                            report.analogCount.toString(),
                            report.trend?.label,
                            provenance,
                        ),
                    )
                }
            }
        }
            ?: emptyList()
    // A missing price marks the section partial and replaces the basis with the headline text when
    // one exists, otherwise with the basis itself.
    return classicSourceSection(
        "marketValue",
        if (report.numericPrice ==
            null
        ) {
            "partial"
        } else {
            "available"
        },
        facts,
        if (report.numericPrice == null) report.headlineText ?: basis else
            basis,
        provenance,
    )
}

/**
 * Writes go to the caller's holder, so every composable reading that state recomposes.
 */
private fun setPageText1(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setPageText2(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setPageText3(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setPageStringSet(
    state: MutableState<Set<String>>,
    value: Set<String>,
) {
    state.value = value
}

private fun setPageJson(
    state: MutableState<JsonObject>,
    value: JsonObject,
) {
    state.value = value
}

/**
 * Returns the current lambda without invoking it, so callers check with the latest version.
 */
private fun pageDismissCheck(
    state: State<() -> Boolean>,
): () -> Boolean = state.value

private fun setPageSnapshot(
    state: MutableState<MarketSnapshot?>,
    value: MarketSnapshot?,
) {
    state.value = value
}

/**
 * Writes intValue so the index is stored without boxing.
 */
private fun setPageIndex(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

/**
 * Reads the value, so a composable calling this subscribes to index changes.
 */
private fun sectionIndex(
    state: State<Int>,
): Int = state.value

/**
 * Hands back whichever capture action the state holds now, so a launched capture uses the latest
 * one.
 */
private fun manualCaptureAction(
    state: State<suspend
    (
    ClassicManualCapture,
    () -> Boolean,
) -> Unit>,
): suspend (ClassicManualCapture, () -> Boolean) -> Unit = state.value

private fun manualDismissCheck(
    state: State<() -> Boolean>,
): () -> Boolean = state.value

private fun manualFlag(state: State<Boolean>): Boolean =
    state.value

private fun setManualIndex(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

/**
 * Replaces the whole registration page state held by the caller.
 */
private fun setManualPageState(
    state: MutableState<RegistrationPageState>,
    value: RegistrationPageState,
) {
    state.value = value
}

/**
 * Accepts null, which clears the stored web view reference.
 */
private fun setManualWebView(
    state: MutableState<RegistrationWebView?>,
    value: RegistrationWebView?,
) {
    state.value = value
}

/**
 * Writes into the holder the dialog body reads as its text.
 */
private fun setAnswerText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

