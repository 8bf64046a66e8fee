/*
 * Four serializable fuel levels, declared in order from quarter to full.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioFuelLevel { quarter, half, threeQuarters, full }
