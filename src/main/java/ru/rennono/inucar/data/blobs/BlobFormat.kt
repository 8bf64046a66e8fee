package ru.rennono.inucar.data.blobs

import java.security.MessageDigest

/** A blob is addressed by the lowercase hex SHA-256 of its exact bytes. */
val blobShaFormat = Regex("[0-9a-f]{64}")

/** Lowercase hex SHA-256 of [bytes]. */
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

@JvmName("sha256Hex")
fun ByteArray.sha256(): String = sha256(this)

/** The content type told by the leading bytes; anything not recognised is octet-stream. */
fun blobMime(bytes: ByteArray): String = when {
    bytes.startsWith(0x25, 0x50, 0x44, 0x46, 0x2D) -> "application/pdf"
    bytes.startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
    bytes.startsWith(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
    else -> "application/octet-stream"
}

private fun ByteArray.startsWith(vararg prefix: Int): Boolean =
    size >= prefix.size && prefix.indices.all { this[it] == prefix[it].toByte() }
