package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

/**
 * Запись архива европротоколов: инцидент, транспортное средство,
 * дата и зона.
 */
@Serializable
data class EuroArchiveItem(
    val incidentId: String,
    val vehicleId: String,
    val date: Long,
    val zone: String,
)
