package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.DrawerState

/** Закрыть боковую панель (см. [openDrawer]). */
internal suspend fun closeDrawer(drawer: DrawerState) {
    // Suspends until the drawer finishes closing, so call it from a coroutine.
    drawer.close()
}
