/*
 * Composables for destructive actions: a danger-coloured text button that opens a confirmation
 * dialog before running the delete callback. StudioDeleteButton keeps one saveable flag; the
 * trigger button sets it, and dismissing, cancelling or confirming the dialog clears it.
 * Confirming clears the flag first and then calls onDelete. Both the trigger and the confirm
 * button reuse StudioDangerButton for their styling.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.annotation.StringRes
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarRadius
import ru.rennono.inucar.ui.design.InUCarType

@Composable
fun StudioDeleteButton(
    @StringRes label: Int,
    title: String,
    enabled: Boolean,
    message: String? = null,
    onDelete: () -> Unit,
) {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation,
    // because the Boolean is stored in saved instance state.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    StudioDangerButton(
        text = stringResource(label),
        onClick = { showDialog = true },
        enabled = enabled,
    )
    // The confirm button also receives enabled, so if enabled becomes false while the dialog is
    // open, delete can no longer be confirmed but Cancel still closes the dialog.
    if (showDialog) {
        // When message is null, the text slot gets null, so the dialog shows only the title and
        // the buttons.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                StudioDangerButton(
                    text = stringResource(R.string.sw_act_delete),
                    onClick = {
                        showDialog = false
                        onDelete()
                    },
                    enabled = enabled,
                )
            },
            dismissButton = {
                InUCarButton(
                    text = stringResource(R.string.sw_cancel),
                    onClick = { showDialog = false },
                    style = InUCarButtonStyle.Text,
                )
            },
            title = { Text(title, style = InUCarType.title) },
            text = message?.let { { Text(it) } },
        )
    }
}

@Composable
fun StudioDangerButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Disabled content switches to disabledText instead of the danger colour.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(InUCarRadius.small),
        colors = ButtonDefaults.textButtonColors(
            contentColor = InUCarPalette.danger,
            disabledContentColor = InUCarPalette.disabledText,
        ),
    ) {
        Text(text, style = InUCarType.support)
    }
}
