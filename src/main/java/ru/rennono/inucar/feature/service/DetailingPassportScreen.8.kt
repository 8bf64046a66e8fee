/*
 * Connects the detailing editor's Compose state holders to a save operation. Private one-line
 * helpers read or assign a MutableState value directly. detailingEditorSaveAndConfirm hands the
 * editor fields to detailingEditorSave and passes the result to ServiceMutation.run, together with
 * a lambda that fires a confirm haptic and then calls onClose. The MutableState parameters are
 * passed as holders rather than their current values, so detailingEditorSave gets the live state
 * objects.
 */
package ru.rennono.inucar.feature.service

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// State readers and writers for the detailing editor, plus the save action that runs a mutation and then confirms with haptic feedback.
private fun readText2(state: MutableState<String>) = state.value
/**
 * Each reader returns the current value; reading value inside composition subscribes the caller to
 * that state, just as direct access would.
 */
private fun readText6(state: MutableState<String>) = state.value
private fun readText9(state: MutableState<String>) = state.value
private fun readFlag12(state: MutableState<Boolean>) = state.value
/**
 * Assigning value on a MutableState notifies Compose snapshot readers, which is what schedules
 * recomposition of anything that read it.
 */
private fun writeFlag13(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText15(state: MutableState<String>) = state.value
private fun readText18(state: MutableState<String>) = state.value
private fun readFlag21(state: MutableState<Boolean>) = state.value
private fun writeFlag22(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText24(state: MutableState<String>) = state.value
private fun readText27(state: MutableState<String>) = state.value
private fun readText30(state: MutableState<String>) = state.value
private fun readFlag33(state: MutableState<Boolean>) = state.value
private fun writeFlag34(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readText37(state: MutableState<String>) = state.value
private fun readText40(state: MutableState<String>) = state.value
private fun readText43(state: MutableState<String>) = state.value
private fun readText46(state: MutableState<String>) = state.value
/**
 * Returns whatever mutation.run returns. The detailingEditorSave argument is evaluated before run
 * is called, because it is an ordinary argument expression.
 */
private fun detailingEditorSaveAndConfirm(
    mutation: ServiceMutation,
    books: ServiceBooks,
    carId: String,
    current: BookRow?,
    newId: String,
    providers: Set<LinkedProvider>,
    keepPass: String,
    editProvider: MutableState<LinkedProvider?>,
    newName: MutableState<String>,
    dDate: MutableState<String>,
    dProvider: MutableState<String>,
    dContacts: MutableState<String>,
    kind: DetailKind,
    kmV: MutableState<String>,
    costV: MutableState<String>,
    notesV: MutableState<String>,
    carWash: MutableState<Boolean>,
    polish: MutableState<Boolean>,
    interiorClean: MutableState<Boolean>,
    // Haptic feedback service used for the detailing editor save interaction.
    haptic: HapticFeedback,
    // Callback invoked after a detailing passport editor save action has completed.
    onClose: () -> Unit,
) = mutation.run(
    detailingEditorSave(
        books, carId, current, newId, providers, keepPass,
        editProvider, newName, dDate, dProvider, dContacts, kind,
        kmV, costV, notesV, carWash, polish, interiorClean,
    ),
    {
        // The confirm haptic is requested before onClose, so feedback is issued before any
        // teardown that onClose may trigger.
        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
        onClose()
    },
)
