/*
 * Holds a check card's title, coverage and optional warning values.
 */
package ru.rennono.inucar.feature.dossier

data class CheckCardContent(
    val title: Int,
    val coverage: Int,
    val warning: Int? = null,
)
