package ru.rennono.inucar.feature.handbook

/**
 * Состояние пошагового прохождения гайда: отмеченные шаги и выбранный шаг.
 */
data class GuideStepProgress(
    val done: Set<Int> = emptySet(),
    val selected: Int? = null,
) {
    /** Выбранный шаг, если он в пределах count; иначе следующий невыполненный или последний шаг. */
    fun index(count: Int): Int? =
        selected?.takeIf { it in 0 until count } ?: nextGuideStep(done, count) ?: (count - 1).takeIf { it >= 0 }

    /** Продвинуться можно с любого шага; блокирует только выполненный последний шаг. */
    fun canAdvance(count: Int): Boolean = index(count)?.let { it < count - 1 || it !in done } ?: false

    fun advance(count: Int): GuideStepProgress {
        val current = index(count) ?: return this
        // Matches canAdvance: a completed last step returns this unchanged.
        if (current == count - 1 && current in done) return this

        // Example: count 3, current 2 not done gives done plus 2, with selected staying 2.
        return copy(
            done = done + current,
            selected = (current + 1).coerceAtMost(count - 1),
        )
    }

    /**
     * Never moves below step 0; with no step to resolve, this is returned.
     */
    fun previous(count: Int): GuideStepProgress =
        index(count)?.let { copy(selected = (it - 1).coerceAtLeast(0)) } ?: this

    /**
     * Pins the selection to the toggled step.
     */
    fun toggle(count: Int): GuideStepProgress =
        index(count)?.let { current ->
            copy(
                done = toggleGuideStep(done, current, current !in done),
                selected = current,
            )
        } ?: this

    fun reset(): GuideStepProgress = GuideStepProgress()
}
