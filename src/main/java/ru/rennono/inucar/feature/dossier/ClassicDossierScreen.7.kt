/*
 * Evaluates a script inside a WebView with a time limit, and shows a dialog where the user types a
 * free-text answer and saves it asynchronously. The dialog keeps three pieces of remembered state:
 * the answer text, a saving flag and a closing flag. While either flag is set, the text field and
 * both buttons are disabled and dismiss requests are ignored. Saving runs the suspend callback in
 * the composition's coroutine scope, then marks the dialog as closing and calls onDismiss itself.
 */
package ru.rennono.inucar.feature.dossier

import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarCard
import ru.rennono.inucar.ui.design.InUCarSpacing

/**
 * Time limit of 1.5 seconds; when it passes, withTimeoutOrNull cancels the suspended read and
 * returns null.
 */
private const val ClassicPageReadTimeoutMs = 1_500L

// Runs the script in the page and returns its result, or null when the
// web view rejects the call or the result does not arrive in time.
internal suspend fun WebView.readClassicPage(script: String): String? =
    withTimeoutOrNull(ClassicPageReadTimeoutMs) {
        // Bridges the callback-based evaluateJavascript into a suspend call that resumes once,
        // with the value the callback delivers.
        suspendCancellableCoroutine<String?> { continuation ->
            try {
                evaluateJavascript(
                    script,
                    ValueCallback<String> { value -> continuation.resume(value) },
                )
            } catch (_: IllegalStateException) {
                continuation.resume(null)
            }
        }
    }

@Composable
internal fun ClassicAnswerDialog(
    title: Int,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> Unit,
) {
    val answer = remember { mutableStateOf("") }
    val isClosing = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on onDismiss so the guard lambda is rebuilt when the caller passes a new callback; the
    // guard drops outside taps, back presses and Cancel clicks during a save or after closing
    // starts.
    val dismiss = remember(onDismiss) {
        {
            if (!isClosing.value && !isSaving.value) {
                onDismiss()
            }
        }
    }
    Dialog(onDismissRequest = dismiss) {
        InUCarCard(modifier = Modifier.fillMaxWidth()) {
            Text(text = stringResource(title), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = answer.value,
                onValueChange = { answer.value = it },
                singleLine = false,
                enabled = !isSaving.value && !isClosing.value,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Button(
                    onClick = dismiss,
                    enabled = !isSaving.value && !isClosing.value,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.car_dossier_cancel))
                }
                Button(
                    onClick = {
                        if (!isSaving.value && !isClosing.value) {
                            // Set before launching, so a second tap is rejected by the check
                            // above.
                            isSaving.value = true
                            scope.launch {
                                onSave(answer.value)
                                isSaving.value = false
                                // Keeps every control disabled while the parent removes the
                                // dialog.
                                isClosing.value = true
                                // Calls onDismiss directly, because the guarded dismiss would now
                                // refuse since isClosing is true.
                                onDismiss()
                            }
                        }
                    },
                    enabled = !isSaving.value && !isClosing.value,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.car_dossier_save))
                }
            }
        }
    }
}
