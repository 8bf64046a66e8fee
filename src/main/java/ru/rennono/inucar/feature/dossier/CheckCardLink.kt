/*
 * Pairs a check card link's integer label with its address string.
 */
package ru.rennono.inucar.feature.dossier

data class CheckCardLink(
    val label: Int,
    val address: String,
)
