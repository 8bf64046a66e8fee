/*
 * Pairs optional before and after string values for a studio quote.
 */
package ru.rennono.inucar.feature.studiowork.chat

data class StudioQuotePhotos(
    val before: String? = null,
    val after: String? = null,
)
