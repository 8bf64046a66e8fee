/*
 * Models a studio distance as either whole meters or preformatted kilometer text.
 */
package ru.rennono.inucar.feature.studios

import androidx.compose.runtime.Immutable

@Immutable
sealed interface StudioDistanceValue {
    data class Meters(val value: Int) : StudioDistanceValue
    data class Kilometers(val text: String) : StudioDistanceValue
}
