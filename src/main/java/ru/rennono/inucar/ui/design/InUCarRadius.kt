package ru.rennono.inucar.ui.design

import androidx.compose.ui.unit.dp

/**
 * Corner radii, smallest to largest; control sits between small and card.
 */
internal object InUCarRadius {
    val small = 12.dp
    val control = 14.dp
    val card = 18.dp
    val large = 26.dp
}
