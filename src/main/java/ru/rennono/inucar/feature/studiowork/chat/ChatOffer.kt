/*
 * Serializable chat offer: a whole-ruble price plus free-text timing and included work.
 */
package ru.rennono.inucar.feature.studiowork.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatOffer(
    val priceRubles: Long,
    val timing: String,
    val includes: String,
)
