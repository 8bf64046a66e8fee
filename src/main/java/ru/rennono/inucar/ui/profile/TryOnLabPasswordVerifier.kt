package ru.rennono.inucar.ui.profile

import ru.rennono.inucar.feature.tryon.verifyTryOnLabPassword

/**
 * Checks a typed try-on lab password.
 */
internal object TryOnLabPasswordVerifier : (String) -> Boolean {
    /**
     * As a (String) -> Boolean it can be passed wherever a password predicate is expected.
     */
    override fun invoke(password: String): Boolean = verifyTryOnLabPassword(password)
}
