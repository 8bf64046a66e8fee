/*
 * Orders chat summaries by last message sequence, highest first; any element that is not a summary
 * fails the cast.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal class ChatSummariesByLastSequenceDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ChatSummary).lastMessage.sequence, (a as ChatSummary).lastMessage.sequence)
}
