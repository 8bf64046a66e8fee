/*
 * Tracks whether protected content may show while the screen is resumed. Each unlock attempt gets
 * a new generation from begin, and requestCredential and finish act only for the pending attempt
 * and its current method, so stale callbacks are ignored. pause clears any opened state, so
 * content must be unlocked again after the next resume.
 */
package ru.rennono.inucar.feature.papers.documents

/** Resume-scoped unlock state for screens that hide protected content. */
class UnlockSession {
    var pending: Int? = null
        private set
    var failed: Boolean = false
        private set

    private var generation = 0
    private var method: UnlockMethod? = null
    private var openedWith: UnlockMethod? = null
    private var openForVisit = false
    private var resumed = false

    val visible: Boolean get() = resumed && openedWith != null

    /**
     * Content shows when no unlock is needed, after a successful unlock, or while resumed on an
     * insecure device or a visit kept open.
     */
    fun canShowContent(requiresUnlock: Boolean, deviceSecure: Boolean): Boolean =
        !requiresUnlock || visible || (resumed && (!deviceSecure || openForVisit))

    fun keepOpenForVisit() {
        openForVisit = resumed
    }

    fun resume() {
        resumed = true
    }

    fun pause() {
        resumed = false
        openedWith = null
        openForVisit = false
    }

    fun begin(method: UnlockMethod): Int {
        generation += 1
        pending = generation
        this.method = method
        openedWith = null
        failed = false
        return generation
    }

    fun requestCredential(attempt: Int): Boolean {
        if (pending != attempt || method != UnlockMethod.BIOMETRIC) return false
        method = UnlockMethod.CREDENTIAL
        return true
    }

    fun stopBiometric(): Boolean {
        if (openedWith == UnlockMethod.BIOMETRIC) openedWith = null
        if (method != UnlockMethod.BIOMETRIC) return false
        pending = null
        method = null
        return true
    }

    fun finish(attempt: Int, method: UnlockMethod, allowed: Boolean) {
        if (pending != attempt || this.method != method) return
        pending = null
        this.method = null
        // A denied result leaves openedWith null and sets failed.
        openedWith = allowed.takeIf { it }?.let { method }
        failed = !allowed
    }
}
