/*
 * The two bottom-scroll outcomes returned by ChatScrollState.movementSince, where null means no
 * move.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal enum class ChatScrollMovement { ScrollToBottom, JumpToBottom }
