/*
 * Pending message input: optional text and photo, each possibly null.
 */
package ru.rennono.inucar.feature.studiowork.chat

data class ChatDraft(
    val text: String?,
    val photo: String?,
)
