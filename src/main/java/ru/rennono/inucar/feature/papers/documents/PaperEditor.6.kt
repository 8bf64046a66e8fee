/*
 * Compose pieces for the paper editor form: a bridge that feeds document-scanner results into one
 * field of a PaperDraft, a labeled text field, a section heading and an acknowledgement dialog.
 * Scanner results reach the draft on the main thread, and clearing its recognized lines is a
 * separate call. Labels and titles are string resource ids resolved during composition.
 */
package ru.rennono.inucar.feature.papers.documents

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.rennono.inucar.R
import ru.rennono.inucar.feature.europrotocol.EuroDocumentScanner
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarType

@Composable
internal fun PaperTextScanCapture(scanner: EuroDocumentScanner, scope: CoroutineScope, draft: PaperDraft, field: String) {
    // The callback is remembered per scope, draft and field so recomposition keeps one lambda;
    // Dispatchers.Main.immediate applies a result at once when already on the main thread.
    scanner.ScanResult(onResult = remember(scope, draft, field) { { result -> scope.launch(Dispatchers.Main.immediate) { draft.applyScanResult(field, result) } } })
}

// Dismisses the recognized-lines sheet.
internal fun closeTextScan(draft: PaperDraft) {
    draft.recognizedLines = null
}

@Composable
fun PaperField(label: Int, value: String, change: (String) -> Unit, multiLine: Boolean = false, numeric: Boolean = false, imeLast: Boolean = false) {
    // Multi-line fields grow to five lines; the keyboard action is Next to move focus on, or Done
    // when imeLast marks the final field.
    OutlinedTextField(value = value, onValueChange = change, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, singleLine = !multiLine, maxLines = if (multiLine) 5 else 1, keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Unspecified, imeAction = if (imeLast) ImeAction.Done else ImeAction.Next), shape = MaterialTheme.shapes.small)
}

@Composable
fun PaperSection(label: Int) {
    // The heading semantics let accessibility services jump between sections.
    Text(text = stringResource(label), style = InUCarType.heading, modifier = Modifier.semantics { heading() })
}

@Composable
fun PaperAlert(title: Int, message: Int, onDismiss: () -> Unit) {
    // Outside-tap dismissal and the acknowledge button both call onDismiss, so the caller clears
    // alert state in one place.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(stringResource(title)) }, text = { Text(stringResource(message)) }, confirmButton = { InUCarButton(text = stringResource(R.string.papers_ack), onClick = onDismiss, style = InUCarButtonStyle.Text) })
}
