/*
 * One staff choice with an id, a name and an isFired flag that defaults to false.
 */
package ru.rennono.inucar.feature.studiowork.team

data class StudioStaffOption(
    val id: String,
    val name: String,
    val isFired: Boolean = false
)
