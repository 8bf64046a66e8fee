/*
 * Keeps in Compose state whether a render confirmation is showing; open and dismiss set it.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class TryOnRenderConfirmation {
    private var visibleState by mutableStateOf(false)

    val visible: Boolean get() = visibleState

    fun open() {
        visibleState = true
    }

    fun dismiss() {
        visibleState = false
    }

    fun accept(onConfirm: () -> Unit) {
        // Ignored when hidden, so repeated accepts confirm once per open; hiding comes before the
        // callback.
        if (!visibleState) return
        dismiss()
        onConfirm()
    }
}
