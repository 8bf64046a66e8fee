/*
 * Pure helpers behind the signing API: they validate the document and signature image, clean up
 * signer names, and map failures to string resources.
 */
@file:JvmName("StudioClientSigningApiKt")

package ru.rennono.inucar.feature.studiowork.clientorder

import java.io.IOException

import ru.rennono.inucar.R
import ru.rennono.inucar.data.blobs.sha256
import ru.rennono.inucar.feature.studiowork.settings.StudioHttpError

fun verifiedStudioDocument(bytes: ByteArray, expectedSha: String?): StudioSignDocument {
    val sha = bytes.sha256()
    // The hash comparison ignores case. A null expected hash always fails, as does content not
    // starting with "%PDF-".
    if (!sha.equals(expectedSha, true) || !bytes.startsWith("%PDF-".toByteArray()))
        throw StudioDocumentMismatch()
    return StudioSignDocument(bytes, sha)
}

fun normalizeStudioSigner(raw: String): String? {
    // Trims the name and collapses whitespace runs to one space, e.g. "  Ann \t Lee " becomes "Ann
    // Lee".
    val value = raw.trim().replace(Regex("\\s+"), " ")
    // Length is counted in code points, so a surrogate-pair character counts once.
    if (value.none(Char::isLetter) || value.codePointCount(0, value.length) > 80 || value.any(Char::isISOControl))
        return null
    return value
}

fun studioSignaturePng(bytes: ByteArray): Boolean =
    PngHeader.size <= bytes.size && bytes.size <= 512 * 1024 && bytes.startsWith(PngHeader)

/**
 * Order matters here. Statuses 429 and 401 win over any code, and the generic StudioHttpError
 * branch must stay after the specific codes. StudioDocumentMismatch is an IOException, so it must
 * come before the offline branch.
 */
fun studioSigningError(error: Exception): Int = when {
    error is StudioDocumentMismatch -> R.string.swb_sign_document_mismatch
    error is StudioHttpError && error.status == 429 -> R.string.swb_sign_rate
    error is StudioHttpError && error.status == 401 -> R.string.swb_sign_login
    error is StudioHttpError && error.code == "sign_request_expired" -> R.string.swb_sign_expired
    error is StudioHttpError && error.code == "invalid_signature" -> R.string.swb_sign_invalid
    error is StudioHttpError && error.code == "signed_by_other" -> R.string.swb_sign_signed_other
    error is StudioHttpError && error.code == "own_studio" -> R.string.swb_sign_own_studio
    error is StudioHttpError && error.code in setOf("sign_request_not_found", "order_link_not_found", "sign_request_closed") -> R.string.swb_sign_closed
    error is StudioHttpError && error.code == "document_mismatch" -> R.string.swb_sign_document_mismatch
    error is StudioHttpError && error.code == "document_changed" -> R.string.swb_sign_changed
    error is StudioHttpError && error.code == "already_signed" -> R.string.swb_sign_signed_other
    error is StudioHttpError && error.code == "claimed_by_other" -> R.string.swb_sign_claimed_other
    error is StudioHttpError -> R.string.swb_sign_unavailable
    error is IOException -> R.string.swb_sign_offline
    else -> R.string.swb_sign_unavailable
}

private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
    size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

private val PngHeader = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
