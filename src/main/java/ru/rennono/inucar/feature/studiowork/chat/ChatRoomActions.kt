/*
 * Three independent chat-room action flags; any combination of them can be set.
 */
package ru.rennono.inucar.feature.studiowork.chat

data class ChatRoomActions(
    val makeOffer: Boolean,
    val requestBooking: Boolean,
    val confirmBooking: Boolean,
)
