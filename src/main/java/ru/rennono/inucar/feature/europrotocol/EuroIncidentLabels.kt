/*
 * Date and time text plus a 24-hour flag, compared by value.
 */
package ru.rennono.inucar.feature.europrotocol

data class EuroIncidentLabels(
    val date: String,
    val time: String,
    val is24Hour: Boolean,
)
