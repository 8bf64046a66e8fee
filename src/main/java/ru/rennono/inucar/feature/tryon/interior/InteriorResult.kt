package ru.rennono.inucar.feature.tryon.interior

import java.time.Instant

/** A finished interior result: the source image (`before`), the processed
 *  image (`after`), when it expires and the job that produced it. */
data class InteriorResult(
    val before: ByteArray,
    val after: ByteArray,
    val expiresAt: Instant,
    val jobId: String,
)
