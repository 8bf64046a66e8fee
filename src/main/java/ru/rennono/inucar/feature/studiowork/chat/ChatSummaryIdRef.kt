/*
 * Function reference returning a chat summary's id.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal val ChatSummaryIdRef: (ChatSummary) -> String = ChatSummary::id
