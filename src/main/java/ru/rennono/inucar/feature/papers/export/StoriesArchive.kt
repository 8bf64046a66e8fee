package ru.rennono.inucar.feature.papers.export

import java.io.File
import java.time.Instant

/** An exported stories archive file with its record, media and missing counts. */
data class StoriesArchive(
    val file: File,
    val records: Int,
    val media: Int,
    val missing: Int,
    val exportedAt: Instant,
)
