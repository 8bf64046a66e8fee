package ru.rennono.inucar.feature.studiowork

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

/**
 * Мгновенно свернуть боковую панель на широком экране, при открытом оверлее
 * или вне корневого экрана.
 */
internal suspend fun snapDrawerClosed(wide: Boolean, overlayOpen: Boolean, atRoot: Boolean, drawer: DrawerState) {
    // snapTo skips the animation; on a narrow root screen without an overlay the drawer is left as
    // is.
    if (wide || overlayOpen || !atRoot) drawer.snapTo(DrawerValue.Closed)
}
