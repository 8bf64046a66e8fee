/*
 * Edits a vehicle's plate number in a dialog. The typed text stays raw until save, when
 * normalizeProfilePlate cleans it and LocalRecords.update writes it into the "plate" key of the
 * "vehicle" record's JSON payload, or removes that key if nothing is left. While the write runs, a
 * saving flag disables the field and buttons and blocks dismissal. A failure shows an error text
 * and keeps the dialog open, and success calls onClose.
 */
package ru.rennono.inucar.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.rennono.inucar.R
import ru.rennono.inucar.data.local.LocalRecords
import ru.rennono.inucar.ui.ErrorText
import ru.rennono.inucar.ui.UiError
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

/** Латинские буквы, совпадающие по начертанию с кириллическими, и их кириллические соответствия. */
private val latinToCyrillic = "ABEKMHOPCTYX".zip("\u0410\u0412\u0415\u041a\u041c\u041d\u041e\u0420\u0421\u0422\u0423\u0425").toMap()

/**
 * Нормализует номер: верхний регистр, без пробелов, дефисов и подчёркиваний,
 * латиница заменяется кириллицей, не длиннее 12 символов; пустой результат очищает поле (null).
 */
fun normalizeProfilePlate(value: String): String? {
    // Uppercasing comes before the lookup, so lowercase Latin letters are mapped too, and the
    // 12-character cap counts characters after filtering and mapping. For example, "a 123-bc 77"
    // becomes "A123BC77" with A, B and C swapped for their Cyrillic forms, while digits pass
    // unchanged.
    val normalized = value.uppercase()
        .filterNot { it.isWhitespace() || it == '-' || it == '_' }
        .map { latinToCyrillic[it] ?: it }
        .take(12)
        .joinToString("")

    // Input made only of spaces, dashes or underscores ends up here as null, which the save path
    // treats as removing the plate.
    return normalized.ifEmpty { null }
}

/**
 * The caller owns visibility: every way out of the dialog goes through onClose, and after a
 * successful save the record has already been written.
 */
@Composable
fun ProfilePlateEditor(
    local: LocalRecords,
    id: String,
    initial: String,
    onClose: () -> Unit,
) {
    // Keyed by id, so switching to another vehicle resets the text to its initial value. The typed
    // text also survives configuration changes, while the two flags below use plain remember and
    // reset.
    var plate by rememberSaveable(id) { mutableStateOf(initial) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Dismissal is ignored while saving, so the dialog cannot close in the middle of a write.
    AlertDialog(
        onDismissRequest = { if (!saving) onClose() },
        title = { },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m)) {
                OutlinedTextField(
                    value = plate,
                    onValueChange = { plate = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.profil_plate_label)) },
                    singleLine = true,
                    enabled = !saving,
                    shape = RoundedCornerShape(InUCarRadius.control),
                )
                Text(
                    stringResource(R.string.profil_plate_note),
                    style = InUCarType.support,
                    color = InUCarPalette.secondaryText,
                )
                // Cleared at the start of each save attempt, so it only reflects the latest
                // attempt.
                if (failed) ErrorText(UiError(R.string.profil_plate_error))
            }
        },
        confirmButton = {
            InUCarButton(
                text = stringResource(R.string.save),
                style = InUCarButtonStyle.Text,
                enabled = !saving,
                onClick = {
                    saving = true
                    failed = false
                    scope.launch {
                        try {
                            val normalized = normalizeProfilePlate(plate)
                            // The transform gets the stored record. A missing record or payload
                            // makes requireNotNull throw, which the catch below shows as the
                            // error. Blobs are passed back unchanged, so only the payload is
                            // replaced.
                            local.update("vehicle", id) { current ->
                                val record = requireNotNull(current)
                                val updated = requireNotNull(record.payload).toMutableMap()
                                if (normalized == null) {
                                    updated.remove("plate")
                                } else {
                                    updated["plate"] = JsonPrimitive(normalized)
                                }
                                JsonObject(updated) to record.blobs
                            }
                            // Reached only when update returns without throwing.
                            onClose()
                        } catch (c: CancellationException) {
                            // Rethrown so that cancelling the scope, for example when the dialog
                            // leaves composition, is not shown as a save failure.
                            throw c
                        } catch (_: Exception) {
                            failed = true
                        } finally {
                            // Runs on every outcome, which re-enables the field and buttons after
                            // both success and failure.
                            saving = false
                        }
                    }
                },
            )
        },
        dismissButton = {
            InUCarButton(
                text = stringResource(R.string.cancel),
                style = InUCarButtonStyle.Text,
                enabled = !saving,
                onClick = onClose,
            )
        },
        shape = RoundedCornerShape(InUCarRadius.large),
        containerColor = InUCarPalette.elevated,
    )
}
