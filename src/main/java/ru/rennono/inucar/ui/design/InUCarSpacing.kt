package ru.rennono.inucar.ui.design

import androidx.compose.ui.unit.dp

internal object InUCarSpacing {
    val Xs = 4.dp
    val S = 8.dp
    val M = 12.dp
    val L = 16.dp
    val Xl = 20.dp
    val Xxl = 24.dp
    val Xxxl = 32.dp
    /**
     * PageInset aliases Xl, so changing Xl also moves the page edges.
     */
    val PageInset = Xl
}
