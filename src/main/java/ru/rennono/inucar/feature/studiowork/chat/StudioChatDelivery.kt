/*
 * Result of a chat delivery attempt: done, or retry later.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal enum class StudioChatDelivery { Finished, Retry }
