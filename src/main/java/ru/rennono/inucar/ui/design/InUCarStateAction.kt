/*
 * Pairs a text label with the no-argument callback to run.
 */
package ru.rennono.inucar.ui.design

data class InUCarStateAction(
    val label: String,
    val onClick: () -> Unit,
)
