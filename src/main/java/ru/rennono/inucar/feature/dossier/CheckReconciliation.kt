package ru.rennono.inucar.feature.dossier

/**
 * Work is left while a check is pending or a ready result still waits for its delivery; a result
 * that only waits for a local notice counts only while notices can be posted.
 */
fun needsVehicleCheckReconciliation(data: CheckArchiveData, permitted: Boolean = true): Boolean =
    data.awaitingRefresh().isNotEmpty() ||
        data.readyForDelivery().any { !it.usesLocalDelivery || permitted }
