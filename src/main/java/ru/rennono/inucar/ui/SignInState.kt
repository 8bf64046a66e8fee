/*
 * Holds the sign-in screen's current step, busy flag, optional error and entered code.
 */
package ru.rennono.inucar.ui

data class SignInState(
    val step: AuthStep = AuthStep.Choose,
    val busy: Boolean = false,
    val error: UiError? = null,
    val code: String = "",
)
