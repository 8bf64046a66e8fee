/*
 * Immutable gate that hides the service papers until they are unlocked. Every transition returns a
 * copy, and attempt numbers each unlock request.
 */
package ru.rennono.inucar.feature.service

internal data class ServicePapersAccess(
    private val requiresUnlock: Boolean,
    private val foreground: Boolean,
    private val unlocked: Boolean = false,
    val asking: Boolean = false,
    val attempt: Long = 0
) {
    val visible: Boolean
        get() = !requiresUnlock || foreground && unlocked

    val canRequest: Boolean
        get() = foreground && !visible && !asking

    fun beginUnlock(): ServicePapersAccess =
        if (canRequest) copy(asking = true, attempt = attempt + 1) else this

    /**
     * A result counts only while asking and only for the current attempt. A grant that arrives
     * outside the foreground leaves the papers locked.
     */
    fun finishUnlock(request: Long, granted: Boolean): ServicePapersAccess =
        if (asking && request == attempt) copy(
            unlocked = foreground && granted,
            asking = false
        ) else this

    /**
     * Stopping always drops the unlock, and a pending request survives only if keepSystemRequest
     * is set.
     */
    fun onStop(keepSystemRequest: Boolean = false): ServicePapersAccess =
        copy(foreground = false, unlocked = false, asking = asking && keepSystemRequest)

    fun onStart(): ServicePapersAccess =
        copy(foreground = true)
}
