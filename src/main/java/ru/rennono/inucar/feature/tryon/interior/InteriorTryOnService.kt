/*
 * Maps request failures to user-facing interior issues, checks JPEG uploads by size and marker
 * bytes, and derives a receipt fingerprint from owner, image, selection and the studio flag.
 */
package ru.rennono.inucar.feature.tryon.interior

import java.net.SocketException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Base64

import ru.rennono.inucar.data.SessionExpired
import ru.rennono.inucar.feature.tryon.TryOnHttpError
import ru.rennono.inucar.feature.tryon.TryOnSignInRequired

/**
 * Branches are tried in order and the first match wins. A 400 whose code is neither
 * invalid_interior_look nor invalid_source_image matches no branch and becomes Unknown. A 503 with
 * a different code falls through to Unavailable.
 */
internal fun interiorIssue(error: Exception): InteriorIssue =
    when {
        error is InteriorFailure -> error.issue
        error is TryOnSignInRequired || error is SessionExpired -> InteriorIssue.SignIn
        error is UnknownHostException || error is SocketException -> InteriorIssue.Offline
        error is TryOnHttpError && error.status == 503 && error.code == "interior_render_disabled" -> InteriorIssue.Disabled
        error is TryOnHttpError && error.status == 400 && error.code == "invalid_interior_look" -> InteriorIssue.Selection
        error is TryOnHttpError && (error.status == 413 || (error.status == 400 && error.code == "invalid_source_image")) -> InteriorIssue.Photo
        error is TryOnHttpError && error.status == 401 -> InteriorIssue.SignIn
        error is TryOnHttpError && error.status == 402 -> InteriorIssue.Quota
        error is TryOnHttpError && error.status == 429 -> InteriorIssue.Busy
        error is TryOnHttpError && (error.status == 404 || error.status >= 500) -> InteriorIssue.Unavailable
        else -> InteriorIssue.Unknown
    }

// Accepts at most 8 MiB that start with the JPEG SOI marker and end with the EOI marker.
internal fun validInteriorJpeg(bytes: ByteArray) =
    bytes.size >= 4 && bytes.size <= 8 * 1024 * 1024 &&
        bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() &&
        bytes[bytes.lastIndex - 1] == 0xff.toByte() && bytes.last() == 0xd9.toByte()

/**
 * Hashes the owner, a zero separator byte, the JPEG and the selection. The studio suffix is added
 * only when studioStamp is true, so the same inputs give different fingerprints with and without
 * the stamp.
 */
internal fun interiorReceiptFingerprint(owner: String, jpeg: ByteArray, selection: String, studioStamp: Boolean): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(owner.encodeToByteArray())
    digest.update(0)
    digest.update(jpeg)
    digest.update(selection.encodeToByteArray())
    if (studioStamp) digest.update("\u0000studio-v1".encodeToByteArray())
    // URL-safe Base64 without padding turns the 32-byte digest into 43 characters.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest())
}
