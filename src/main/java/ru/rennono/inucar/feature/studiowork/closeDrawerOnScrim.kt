/*
 * Animates the given drawer closed, suspending the caller until the animation ends.
 */
package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.DrawerState

/**
 * Закрыть боковую панель.
 */
internal suspend fun closeDrawerOnScrim(drawer: DrawerState) {
    drawer.close()
}
