/*
 * Exposes three Compose state values to the tab shell through TabRouteController, reading each one
 * at call time so the shell sees the screen's latest unsaved-work flag, language-change risk and
 * back-to-root action.
 */
package ru.rennono.inucar.feature.tryon

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import ru.rennono.inucar.ui.shell.TabRouteController

/**
 * Делегирует правила вкладки экрану тестовой примерки.
 */
class TryOnTabRouteController internal constructor(
    private val unsavedDelegate: State<Boolean>,
    private val languageChangeRiskDelegate: State<Boolean>,
    private val backToRootDelegate: State<() -> Unit>
) : TabRouteController {
    /**
     * Property delegation reads the State's value on every access, not once at construction.
     */
    private val hasUnsavedWork by unsavedDelegate
    private val hasLanguageChangeRisk by languageChangeRiskDelegate
    private val backToRoot by backToRootDelegate

    override fun hasUnsavedWork(): Boolean = hasUnsavedWork

    override fun hasLanguageChangeRisk(): Boolean = hasLanguageChangeRisk

    /**
     * The lambda is looked up afresh on each call, so replacing it in backToRootDelegate takes
     * effect without a new controller.
     */
    override fun popToRoot() = backToRoot()
}
