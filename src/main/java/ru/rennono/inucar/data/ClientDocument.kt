/*
 * Wraps a client PDF and its lowercase SHA-256; outside the module, instances come only through
 * verified.
 */
package ru.rennono.inucar.data

import ru.rennono.inucar.data.blobs.blobShaFormat
import ru.rennono.inucar.data.blobs.sha256

class ClientDocument internal constructor(
    val bytes: ByteArray,
    val sha: String
) {
    companion object {
        const val MAX_BYTES = 5_242_880

        /** Принимает только PDF допустимого размера, чей SHA-256 совпадает с переданным. */
        fun verified(bytes: ByteArray, sha: String?): ClientDocument {
            // Lowercased once so the format check, digest comparison and stored sha share one
            // case.
            val normalized = sha?.lowercase()
            // Size is tested before the header, so copyOfRange(0, 5) never runs on fewer than five
            // bytes.
            if (normalized == null ||
                !blobShaFormat.matches(normalized) ||
                bytes.size !in 5..MAX_BYTES ||
                !bytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray()) ||
                sha256(bytes) != normalized
            ) {
                throw InvalidClientDocument()
            }
            return ClientDocument(bytes, normalized)
        }
    }
}
