/*
 * Immutable chat loading, sending and saving status; the all-default instance seeds each journal's
 * status flow.
 */
package ru.rennono.inucar.feature.studiowork.chat

data class ChatActivity(
    val listing: Boolean = false,
    val listFailed: Boolean = false,
    val loadingDialog: String? = null,
    val failedDialogs: Set<String> = emptySet(),
    val sending: String? = null,
    val savingFailed: Boolean = false,
)
