/*
 * Snapshot of chat scroll inputs; movementSince compares it with the previous snapshot to pick a
 * bottom-scroll kind or none, checking a focused viewport shrink first.
 */
package ru.rennono.inucar.feature.studiowork.chat

internal data class ChatScrollState(
    val tailSequence: Long?,
    val queuedIds: Set<String>,
    val composerFocused: Boolean,
    val viewportHeight: Int,
) {
    /**
     * Example: with focus, height 800 to 500 gives JumpToBottom, but height 0 never does since the
     * range starts at 1; tail 4 to 5, null to 5, or a new queued ID gives ScrollToBottom.
     */
    fun movementSince(previous: ChatScrollState): ChatScrollMovement? = when {
        // The viewport shrank while the composer is focused.
        composerFocused && viewportHeight in 1..<previous.viewportHeight ->
            ChatScrollMovement.JumpToBottom

        (tailSequence != null && (previous.tailSequence == null || tailSequence > previous.tailSequence)) ||
            queuedIds.any { it !in previous.queuedIds } ||
            (composerFocused && !previous.composerFocused) -> ChatScrollMovement.ScrollToBottom

        else -> null
    }
}
