/*
 * Delivery states of a quote: queued, rejected or delivered.
 */
package ru.rennono.inucar.feature.studiowork.chat

enum class QuoteDeliveryStatus {
    Queued,
    Rejected,
    Delivered,
}
