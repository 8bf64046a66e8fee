package ru.rennono.inucar.ui.design

import androidx.compose.ui.unit.dp

internal object InUCarSpacing {
    val xxs = 2.dp
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
    val xxxl = 32.dp
    /**
     * pageInset aliases xl, so changing xl also moves the page edges.
     */
    val pageInset = xl
    /**
     * Side of a medium icon.
     */
    val iconM = 20.dp
}
