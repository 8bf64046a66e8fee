package ru.rennono.inucar.feature.tryon

/**
 * Immutable draft history. An edit equal to the current draft records nothing; undo/redo move between complete drafts.
 */
data class InteriorEditHistory(
    val current: InteriorDraft,
    val back: List<InteriorDraft> = emptyList(),
    val forward: List<InteriorDraft> = emptyList(),
) {
    /**
     * A real edit drops the forward list, so earlier undos can no longer be redone.
     */
    fun edit(edited: InteriorDraft): InteriorEditHistory {
        if (current == edited) return this
        // Keeps at most 32 previous drafts.
        return InteriorEditHistory(
            current = edited,
            back = (back + current).takeLast(32),
        )
    }

    fun undo(): InteriorEditHistory {
        val previous = back.lastOrNull() ?: return this
        return InteriorEditHistory(
            current = previous,
            back = back.dropLast(1),
            forward = forward + current,
        )
    }

    /**
     * Forward acts as a stack: its last entry is the most recently undone draft.
     */
    fun redo(): InteriorEditHistory {
        val next = forward.lastOrNull() ?: return this
        return InteriorEditHistory(
            current = next,
            back = back + current,
            forward = forward.dropLast(1),
        )
    }
}
