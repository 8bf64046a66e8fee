/*
 * Chat helpers that classify network exceptions as offline and normalise a Telegram username.
 */
@file:JvmName("StudioChatApiKt")

package ru.rennono.inucar.feature.studiowork.chat

import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException

fun isChatOffline(failure: Exception) =
    failure is UnknownHostException || failure is SocketException || failure is InterruptedIOException

fun chatTelegramNick(raw: String): String? =
    raw.trim().removePrefix("@").lowercase().takeIf { it.matches("[a-z0-9_]{5,32}".toRegex()) }
