/*
 * Keeps review-prompt state in private shared preferences: a success flag, plus the time and
 * version of the last prompt. consume builds a TryOnReviewPolicy from these values and, if it
 * allows a prompt, saves now and version, so a later call with the same version returns false.
 */
package ru.rennono.inucar.feature.tryon

import android.content.Context
import java.time.Instant

class TryOnReviewStore(context: Context) {
    private val preferences = context.getSharedPreferences("tryon-review", Context.MODE_PRIVATE)

    fun recordSuccess() {
        if (!preferences.getBoolean("successful", false)) {
            preferences.edit().putBoolean("successful", true).apply()
        }
    }

    /**
     * The companion lock is shared by every instance, so one read-check-write cannot overlap
     * another in this process.
     */
    fun consume(now: Instant, version: String): Boolean = synchronized(lock) {
        // A missing key or a stored 0 becomes a null date, meaning no earlier prompt.
        val last = preferences.getLong("last-prompt", 0).takeIf { it > 0 }?.let(Instant::ofEpochMilli)
        val policy = TryOnReviewPolicy(
            successfulTryOn = preferences.getBoolean("successful", false),
            lastPromptDate = last,
            lastPromptVersion = preferences.getString("last-version", null)
        )
        if (!policy.shouldPrompt(now, version)) return false
        preferences.edit()
            .putLong("last-prompt", now.toEpochMilli())
            .putString("last-version", version)
            .apply()
        true
    }

    private companion object {
        private val lock = Any()
    }
}
