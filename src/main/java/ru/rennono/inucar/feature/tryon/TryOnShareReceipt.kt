/*
 * Serializable record of one render's share attempt; it stays pending until either a link or a
 * failure is stored.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/**
 * pending is recomputed on every read, so a copy() that sets link or failure ends it.
 */
@Serializable
data class TryOnShareReceipt(
    val owner: String,
    val renderId: String,
    val key: String,
    val createdAt: Long,
    val serverJobId: String? = null,
    val link: TryOnShareLink? = null,
    val failure: TryOnShareFailure? = null,
) { val pending get() = link == null && failure == null }
