/*
 * Maps try-on exceptions, HTTP statuses and render failure reasons to Android string resource ids,
 * and decides whether a try-on can start from the wallet balance and the look.
 */
package ru.rennono.inucar.feature.tryon

import ru.rennono.inucar.R

/**
 * HTTP errors are mapped by status, so 401 and 403 share the sign-in message with
 * TryOnSignInRequired, while unlisted statuses and unknown exception types fall back to the
 * generic request error.
 */
fun errorMessage(error: Exception): Int = when (error) {
    is TryOnSignInRequired -> R.string.tryon_sign_in_needed
    is TryOnStudioUnavailable -> R.string.tryon_wallet_unavailable
    is MissingTryOnPhoto -> R.string.tryon_before_missing
    is TryOnHttpError -> when (error.status) {
        400, 422 -> R.string.tryon_request_error
        401, 403 -> R.string.tryon_sign_in_needed
        402 -> R.string.tryon_no_credits
        404, 410 -> R.string.tryon_expired
        413, 415 -> R.string.tryon_photo_error
        429 -> R.string.tryon_busy
        else -> R.string.tryon_request_error
    }
    else -> R.string.tryon_request_error
}

fun canStartTryOn(
    wallet: TryOnWallet?,
    look: TryOnLook,
    studioCarId: String? = null,
): Boolean = look.categoryCount > 0 && if (studioCarId == null) {
    wallet?.rendersLeft != 0
} else {
    (wallet?.studioRendersLeft ?: 0) > 0
}

/**
 * Returns null for unlisted statuses such as 401 or 404, so callers can tell mapped failures from
 * the rest. Any status from 500 through 599 maps to the same message.
 */
fun submissionErrorMessage(status: Int): Int? = when (status) {
    413 -> R.string.tryon_photo_too_large
    429 -> R.string.tryon_rate_limited
    in 500..599 -> R.string.tryon_service_unavailable
    400, 415, 422 -> R.string.tryon_request_invalid
    else -> null
}

/**
 * The first id is the headline and the second is the optional detail. Only "cancelled" has no
 * detail, and a null or unknown reason gets the generic render pair.
 */
fun renderFailureText(reason: String?): Pair<Int, Int?> = when (reason) {
    "source_rejected" -> R.string.tryon_source_error to R.string.tryon_source_detail
    "quality_rejected" -> R.string.tryon_quality_error to R.string.tryon_quality_detail
    "moderation_blocked" -> R.string.tryon_moderation_error to R.string.tryon_moderation_detail
    "cancelled" -> R.string.tryon_canceled to null
    else -> R.string.tryon_render_error to R.string.tryon_render_failure_detail
}
