package ru.rennono.inucar.feature.papers.journal

/** Cover image bytes together with the ETag they were served with, if any. */
data class JournalCover(
    val bytes: ByteArray,
    val etag: String?,
)
