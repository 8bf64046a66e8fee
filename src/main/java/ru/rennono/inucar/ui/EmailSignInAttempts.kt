/*
 * Holds one active email sign-in attempt; beginning another replaces it, so results from the older
 * attempt stop matching.
 */
package ru.rennono.inucar.ui

internal class EmailSignInAttempts {
    class Attempt internal constructor(val requestId: String?, val generation: String)

    private var active: Attempt? = null

    fun begin(requestId: String?, generation: String): Attempt {
        val attempt = Attempt(requestId, generation)
        active = attempt
        return attempt
    }

    fun invalidate(requestId: String?) {
        if (active?.requestId == requestId) active = null
    }

    /**
     * Compares by identity, so a newer attempt with equal fields still makes this one stale.
     */
    fun isCurrent(attempt: Attempt, requestId: String?, generation: String): Boolean =
        active === attempt && attempt.requestId == requestId && attempt.generation == generation
}
