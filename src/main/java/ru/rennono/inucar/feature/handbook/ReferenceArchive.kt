package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

/** Скачанный архив справочника с метаданными. */
@Serializable
internal data class ReferenceArchive(
    val bundledHash: String,
    val body: String,
    val hash: String,
    val etag: String,
    val version: Long,
)
