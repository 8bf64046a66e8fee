/*
 * Opens the drawer, suspending until its open animation completes.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.DrawerState

/** Открыть боковую панель. */
internal suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
