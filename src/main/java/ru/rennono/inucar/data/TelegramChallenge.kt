package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/**
 * Serializable challenge holding its ID, secret, bot URL and expiresIn value.
 */
@Serializable
class TelegramChallenge(
    val challengeId: String,
    val secret: String,
    val botUrl: String,
    val expiresIn: Int,
)
