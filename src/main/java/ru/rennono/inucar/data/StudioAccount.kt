package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/** Тариф студии; standard и max открывают доступ к финансам. */
@Serializable
data class StudioAccount(
    val tier: String,
    val storage: String? = null,
    val logoSha256: String? = null,
) {
    /**
     * Exact, case-sensitive match; any other tier string gives no finance access.
     */
    val hasFinance: Boolean get() = tier == "standard" || tier == "max"
}
