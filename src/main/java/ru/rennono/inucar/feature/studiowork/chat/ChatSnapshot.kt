package ru.rennono.inucar.feature.studiowork.chat

import kotlinx.serialization.Serializable

/**
 * Снимок состояния чатов: диалоги, ветки, очередь исходящих и служебные флаги.
 */
@Serializable
data class ChatSnapshot(
    val dialogs: List<ChatSummary> = emptyList(),
    val threads: Map<String, ChatThread> = emptyMap(),
    val queue: List<ChatOutgoing> = emptyList(),
    val receipts: Map<String, List<String>> = emptyMap(),
    val receiptBodies: Map<String, String> = emptyMap(),
    val hasList: Boolean = false,
    val hasOlderDialogs: Boolean = false,
    val rateLimitUntil: Long = 0L,
    val studioSyncPending: Boolean = false,
    val bookingRefreshPending: Set<String> = emptySet(),
)
