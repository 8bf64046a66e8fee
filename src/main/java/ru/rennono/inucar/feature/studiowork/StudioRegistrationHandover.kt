/*
 * Serializable state of whether registration was handed over or is withClient.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioRegistrationHandover {
    handed,
    withClient,
}
