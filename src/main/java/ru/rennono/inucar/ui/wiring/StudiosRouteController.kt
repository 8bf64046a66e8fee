/*
 * Adapts StudiosViewModel to the shell's tab controller by handing both operations to it.
 */
package ru.rennono.inucar.ui.wiring

import ru.rennono.inucar.feature.studios.StudiosViewModel
import ru.rennono.inucar.ui.shell.TabRouteController

/** Контроллер вкладки студий. */
class StudiosRouteController(
    private val directory: StudiosViewModel,
) : TabRouteController {
    override fun popToRoot() = directory.popToRoot()

    /**
     * Only a trial draft counts as unsaved work.
     */
    override fun hasUnsavedWork(): Boolean = directory.hasTrialDraft()
}
