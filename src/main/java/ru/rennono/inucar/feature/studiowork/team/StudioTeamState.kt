/*
 * Serializable team states; each lowercase constant name is its serialized form.
 */
package ru.rennono.inucar.feature.studiowork.team

import kotlinx.serialization.Serializable

@Serializable
enum class StudioTeamState {
    active,
    invited,
    disabled,
}
