/*
 * Kinds of chat read failure: offline, denied, or any other error.
 */
package ru.rennono.inucar.feature.studiowork.chat

enum class ChatReadFailure { Offline, Denied, Error }
