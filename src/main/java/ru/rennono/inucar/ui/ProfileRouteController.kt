/*
 * Connects the profile tab to the shell: unsaved work mirrors the dirty flag, and reset runs the
 * currently stored root action, if any.
 */
package ru.rennono.inucar.ui

import androidx.compose.runtime.MutableState
import ru.rennono.inucar.ui.shell.TabRouteController

class ProfileRouteController(
    private val editorDirtyDelegate: MutableState<Boolean>,
    private val rootAction: MutableState<(() -> Unit)?>
) : TabRouteController {
    override fun hasUnsavedWork(): Boolean = editorDirtyDelegate.value

    override fun popToRoot() {
        rootAction.value?.invoke()
    }
}
