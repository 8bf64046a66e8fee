package ru.rennono.inucar.ui.design

import androidx.compose.ui.unit.dp

/**
 * Corner radii, smallest to largest; Control sits between Small and Card.
 */
internal object InUCarRadius {
    val Small = 12.dp
    val Control = 14.dp
    val Card = 18.dp
    val Large = 26.dp
}
