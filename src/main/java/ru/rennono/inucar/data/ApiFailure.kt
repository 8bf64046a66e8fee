package ru.rennono.inucar.data

/** A failed API response with its HTTP status and parsed error body. */
class ApiFailure(val status: Int, val details: ErrorResponse?) : Exception() {
    // A 401 ends the session unless it is a rejected email code, an invalid challenge or a `telegram_challenge_*` error.
    val rejectsSession: Boolean get() = status == 401 &&
        details?.error != "email_code_invalid" && details?.error != "invalid_challenge" &&
        details?.error?.startsWith("telegram_challenge_") != true
}
