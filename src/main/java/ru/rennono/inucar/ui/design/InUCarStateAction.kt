package ru.rennono.inucar.ui.design

/**
 * Data class equality compares onClick by reference, so each new lambda breaks equality.
 */
internal data class InUCarStateAction(
    val title: String,
    val onClick: () -> Unit,
)
