/*
 * Serializable record of one check job, with its result items, optional vehicle details and flags
 * derived from string fields.
 */
package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

@Serializable
data class CheckRecord(
    val jobId: String,
    val target: CheckTarget,
    val purpose: CheckPurpose,
    val status: String,
    val items: List<CheckItem> = emptyList(),
    val finishedAt: String? = null,
    val notificationDelivery: String? = null,
    val modelYear: Int? = null,
    val bodyType: String? = null,
    val vtsStatus: String? = null,
) {
    /**
     * Flags match exact strings only, so any other status, such as a failure, leaves both ready
     * and pending false.
     */
    val ready: Boolean get() = status == "ok"
    val pending: Boolean get() = status == "pending"
    val usesLocalDelivery: Boolean get() = notificationDelivery == "local"
}
