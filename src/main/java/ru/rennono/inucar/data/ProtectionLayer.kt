package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/** Защитное покрытие, установленное на авто. */
@Serializable
data class ProtectionLayer(
    val id: String,
    val kind: ProtectionKind,
    val zones: List<BodyZone>,
    val installedOn: String,
    val warrantyMonths: Int? = null,
    val note: String = "",
)
