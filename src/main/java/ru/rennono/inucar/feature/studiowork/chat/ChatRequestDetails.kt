/*
 * Holds film and zones as separate nullable text beside a list of other ChatDetail entries.
 */
package ru.rennono.inucar.feature.studiowork.chat

data class ChatRequestDetails(
    val film: String?,
    val zones: String?,
    val other: List<ChatDetail>,
)
