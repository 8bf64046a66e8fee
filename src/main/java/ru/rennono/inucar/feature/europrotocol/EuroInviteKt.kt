/*
 * Shared helpers for the europrotocol feature: format patterns for tokens, keys and session ids,
 * URL-safe Base64 codecs, and random bytes drawn from one SecureRandom.
 */
@file:JvmName("EuroInviteKt")

package ru.rennono.inucar.feature.europrotocol

import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Regex

private const val inviteHost = "app.example"

private const val invitePath = "/europrotocol/invite"

internal val urlEncoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

internal val urlDecoder: Base64.Decoder = Base64.getUrlDecoder()

internal val hexToken: Regex = Regex("[a-f0-9]{64}")

/**
 * Length 43 fits 32 bytes in unpadded URL-safe Base64.
 */
internal val keyToken: Regex = Regex("[a-zA-Z0-9_-]{43}")

internal val sessionId: Regex = Regex(
    "[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}"
)

private val euroRandom = SecureRandom()

internal fun randomBytes(count: Int): ByteArray = ByteArray(count).also(euroRandom::nextBytes)

/**
 * Gives 64 lowercase hex characters, two per byte, so its output matches hexToken.
 */
internal fun randomToken(): String = randomBytes(32).joinToString("") { "%02x".format(it) }

/** Whether the url can be parsed as a guest invitation. */
fun isEuroprotocolInvitation(url: String): Boolean = EuroInvite.guest(url) != null
