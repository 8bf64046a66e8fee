/*
 * Identity predicate used to wait for a true can-leave flag.
 */
package ru.rennono.inucar.ui

internal object LeaveTabCheck {

    suspend operator fun invoke(canLeave: Boolean): Boolean = canLeave
}
