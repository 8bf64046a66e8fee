/*
 * Maps an email sign-in exception to a localized UiError, or null: I/O errors get a network
 * message, API failures are matched by status and detail code in order.
 */
@file:JvmName("EmailSignInAttemptsKt")

package ru.rennono.inucar.ui

import java.io.IOException

import ru.rennono.inucar.R
import ru.rennono.inucar.data.ApiFailure

// Status maps to localized copy, never the server `error` prose.
internal fun emailAuthError(error: Exception): UiError? = when {
    error is IOException -> UiError(R.string.profil_auth_network)
    error is ApiFailure -> when {
        // Checked first, so a 404 or 5xx gets the service message whatever its detail code.
        error.status == 404 || error.status in 500..599 -> UiError(R.string.error_service)
        // attemptsLeft 2 passes 2 into the message; a null count falls back to the wrong-code
        // text.
        error.details?.error == "email_code_invalid" -> error.details.attemptsLeft?.let {
            UiError(R.string.profil_auth_attempts_left, it)
        } ?: UiError(R.string.error_code_wrong)
        error.details?.error == "email_code_attempts_exhausted" ->
            UiError(R.string.profil_auth_attempts_exhausted)
        error.details?.error == "invalid_email" || error.details?.error == "invalid_code" ->
            UiError(R.string.profil_auth_invalid)
        error.status == 410 -> UiError(R.string.profil_auth_expired)
        error.status == 429 -> UiError(R.string.profil_auth_rate_limited)
        error.status == 401 || error.status == 403 -> UiError(R.string.error_auth)
        else -> null
    }
    else -> null
}
