/*
 * A closed set of sidebar shortcut values; only Select carries data, the AppTab to choose.
 */
package ru.rennono.inucar.ui.shell

sealed interface SidebarShortcut {
    data object Toggle : SidebarShortcut

    data object NewLook : SidebarShortcut

    data class Select(val tab: AppTab) : SidebarShortcut
}
