/*
 * Builds a full-screen editor page whose form fields scroll above a bottom bar with Cancel and
 * Save buttons. A failed save is reported in an alert dialog. The page and its action row share
 * one failureShown flag. The dialog shows while mutation.failed is true and the flag is false.
 * Acknowledging the dialog sets the flag, and pressing Save clears it again, so a later failure is
 * reported anew.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import ru.rennono.inucar.R
import ru.rennono.inucar.ui.design.InUCarButton
import ru.rennono.inucar.ui.design.InUCarButtonStyle
import ru.rennono.inucar.ui.design.InUCarLayout
import ru.rennono.inucar.ui.design.InUCarPalette
import ru.rennono.inucar.ui.design.InUCarSpacing
import ru.rennono.inucar.ui.design.InUCarType
import ru.rennono.inucar.ui.design.InUCarWarmCanvas

@Composable
internal fun DetailingEditorPage(title: String, mutation: ServiceMutation, valid: Boolean, onBack: () -> Unit, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Read once here and handed to EditorActions so that pressing Save can clear focus from
    // whichever field is being edited.
    val manager = LocalFocusManager.current
    // Whether the user has already acknowledged the current save failure.
    val failureShown = remember { mutableStateOf(false) }
    // imePadding shrinks the canvas while the keyboard is open, so the bottom action bar stays
    // visible above it.
    InUCarWarmCanvas(Modifier.fillMaxSize().imePadding()) {
        Column(
            modifier = Modifier.align(Alignment.TopCenter).widthIn(max = InUCarLayout.contentMaxWidth).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this scrolling column all the height the action bar does not use,
            // which keeps the buttons pinned at the bottom however long the form is.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(InUCarSpacing.pageInset),
                verticalArrangement = Arrangement.spacedBy(InUCarSpacing.m),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = InUCarType.title,
                    modifier = Modifier.semantics { heading() },
                )
                // Caller-supplied fields go here, below the title and spaced by InUCarSpacing.m.
                content()
            }
            Surface(color = InUCarPalette.raised) {
                EditorActions(
                    onBack = onBack,
                    mutation = mutation,
                    focusManager = manager,
                    onSave = onSave,
                    valid = valid,
                    failureShown = failureShown,
                )
            }
        }
    }
    // For example, if failed is true and the flag is false, the dialog shows. Tapping the button
    // sets the flag and hides it. The next Save resets the flag to false.
    if (mutation.failed && !failureShown.value) {
        // Both dismissal and the confirm button only set the flag; neither retries the save nor
        // changes the mutation.
        AlertDialog(
            onDismissRequest = { failureShown.value = true },
            confirmButton = {
                InUCarButton(
                    stringResource(R.string.service_detail_understood),
                    { failureShown.value = true },
                    style = InUCarButtonStyle.Text,
                )
            },
            title = { Text(stringResource(R.string.service_detail_save_failed_title)) },
            text = { Text(stringResource(R.string.service_detail_save_failed)) },
        )
    }
}

/**
 * Lays out the Cancel and Save buttons side by side, each taking half the width.
 */
@Composable
private fun EditorActions(
    onBack: () -> Unit,
    mutation: ServiceMutation,
    focusManager: FocusManager,
    onSave: () -> Unit,
    valid: Boolean,
    failureShown: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(InUCarSpacing.pageInset),
        horizontalArrangement = Arrangement.spacedBy(InUCarSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel calls onBack directly and stays enabled even while a save is running.
        InUCarButton(
            text = stringResource(R.string.service_detail_cancel),
            onClick = onBack,
            style = InUCarButtonStyle.Secondary,
            modifier = Modifier.weight(1f),
        )
        // The label depends on successAttempt: at 0 it reads as the save action, and at 1 or more
        // it reads as saved.
        InUCarButton(
            text = stringResource(
                if (mutation.successAttempt > 0) {
                    R.string.service_editor_saved
                } else {
                    R.string.service_history_save
                },
            ),
            onClick = {
                focusManager.clearFocus(force = true)
                failureShown.value = false
                onSave()
            },
            enabled = valid && !mutation.running,
            modifier = Modifier.weight(1f),
        )
    }
}
