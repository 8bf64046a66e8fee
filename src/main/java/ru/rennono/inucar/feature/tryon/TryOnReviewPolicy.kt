package ru.rennono.inucar.feature.tryon

import java.time.Instant

/**
 * Needs a recorded success. Prompting is allowed at exactly 60 days (5,184,000 seconds), because
 * isBefore excludes equality.
 */
data class TryOnReviewPolicy(
    val successfulTryOn: Boolean,
    val lastPromptDate: Instant?,
    val lastPromptVersion: String?
) {
    // Prompt again only for a new app version and no sooner than 60 days after the last prompt.
    fun shouldPrompt(now: Instant, appVersion: String): Boolean =
        successfulTryOn &&
            lastPromptVersion != appVersion &&
            (lastPromptDate == null || !now.isBefore(lastPromptDate.plusSeconds(60L * 86_400L)))
}
