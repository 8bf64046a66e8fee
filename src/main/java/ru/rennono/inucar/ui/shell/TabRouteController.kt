/*
 * Hooks for a tab; the language-change risk defaults to whatever hasUnsavedWork reports.
 */
package ru.rennono.inucar.ui.shell

interface TabRouteController {
    fun hasUnsavedWork(): Boolean

    fun hasLanguageChangeRisk(): Boolean = hasUnsavedWork()

    fun popToRoot()
}
