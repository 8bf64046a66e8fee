/*
 * Describes a starter service by its group, its name and optional alias names, which default to an
 * empty list.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioStarterService(
    val group: StudioServiceGroup,
    val name: String,
    /** Синонимы названия услуги. */
    val aliases: List<String> = emptyList(),
)
