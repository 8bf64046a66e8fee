/*
 * Shared form pieces for the studio screens: a labelled text field, a search field with a clear
 * button, a caption and value row, a digit filter for typed input and a scrollable form dialog.
 * The caller owns each field's text and receives every edit through onValueChange. Labels arrive
 * as string resource ids and are resolved here.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun StudioField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    error: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    enabled: Boolean = true,
) {
    // minLines is replaced by 1 for single-line fields, so a caller's minLines only takes effect
    // when singleLine is false.
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = InUCarType.body,
        label = { Text(stringResource(label)) },
        isError = error,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else minLines,
        shape = RoundedCornerShape(InUCarRadius.control),
    )
}

// Search over a list: the clear button appears while there is text.
@Composable
fun StudioSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    enabled: Boolean = true,
    clearLabel: Int = R.string.w4_studio_orders_clear,
) {
    // The string is resolved here because stringResource is composable and cannot be called inside
    // the semantics block below.
    val clear = stringResource(clearLabel)
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = InUCarType.body,
        label = { Text(stringResource(label)) },
        trailingIcon = if (value.isNotEmpty()) {
            {
                // Clearing sends "" through the caller's onValueChange. Once the caller stores it,
                // the empty value removes this icon. The icon has no description of its own
                // because the button's semantics carries the clear label.
                IconButton({ onValueChange("") }, Modifier.semantics { contentDescription = clear }, enabled = enabled) {
                    Icon(Icons.Default.Close, null)
                }
            }
        } else null,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search),
        singleLine = true,
        shape = RoundedCornerShape(InUCarRadius.control),
    )
}

// A caption and its value on one line, the value at the end; each gets half, so a long value wraps
// instead of squeezing the caption.
@Composable
fun LabeledText(label: Int, value: String) {
    // mergeDescendants makes accessibility services read the caption and the value as one item.
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), Modifier.weight(1f), color = InUCarPalette.secondaryText, style = InUCarType.support)
        // Both texts have weight 1f, so each gets half the row.
        Text(value, Modifier.weight(1f), style = InUCarType.dataMedium, textAlign = TextAlign.End)
    }
}

// Keeps the digits of the text, at most limit of them: "12 3a4" with limit 3 gives "123".
fun String.digits(limit: Int): String = filter { it in '0'..'9' }.take(limit)

/**
 * Dismissing from outside the dialog or by back calls onDismiss, the same as the cancel button.
 */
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
