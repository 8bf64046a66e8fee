package ru.rennono.inucar.feature.dossier

import ru.rennono.inucar.feature.service.ServiceVinStatus

/**
 * Фаза получения данных по VIN.
 *
 * Каждая фаза отображается в [ServiceVinStatus]: [Done] и [Frame] дают
 * NotFound, [Offline] — NoAnswer.
 */
enum class VehicleDataPhase(val serviceStatus: ServiceVinStatus) {
    Loading(ServiceVinStatus.Loading),

    /**
     * Shares NotFound with Frame and NotFound, so serviceStatus cannot distinguish a finished
     * lookup from a miss.
     */
    Done(ServiceVinStatus.NotFound),

    Invalid(ServiceVinStatus.Invalid),

    Frame(ServiceVinStatus.NotFound),

    Offline(ServiceVinStatus.NoAnswer),

    NotFound(ServiceVinStatus.NotFound),

    NoAnswer(ServiceVinStatus.NoAnswer),
}
