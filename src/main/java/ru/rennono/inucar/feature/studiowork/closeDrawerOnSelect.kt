package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.DrawerState

/**
 * Закрыть боковую панель после выбора пункта.
 */
internal suspend fun closeDrawerOnSelect(drawer: DrawerState) {
    // Animated close; suspends until the animation finishes or is cancelled.
    drawer.close()
}
