/*
 * Ties one order to a calendar entry, marked as a delivery or, when false, an intake.
 */
package ru.rennono.inucar.feature.studiowork

data class StudioBookingEvent(
    val order: StudioOrder,
    val isDelivery: Boolean,
)
