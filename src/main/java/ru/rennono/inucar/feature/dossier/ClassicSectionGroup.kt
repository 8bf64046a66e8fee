/*
 * Pairs an optional Int title with the list of kind strings it groups.
 */
package ru.rennono.inucar.feature.dossier

data class ClassicSectionGroup(
    val title: Int?,
    val kinds: List<String>,
)
