/*
 * Pairs a sign-in state with the request id it belongs to.
 */
package ru.rennono.inucar.ui

data class EuroEmailSignIn(val requestId: String, val state: SignInState)
