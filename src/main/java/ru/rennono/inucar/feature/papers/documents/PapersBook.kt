package ru.rennono.inucar.feature.papers.documents

import kotlinx.serialization.json.JsonObject
import ru.rennono.inucar.data.Vehicle

/** Данные экрана документов: машина, досье, карточки регистрации и полиса, список заявок. */
data class PapersBook(
    val vehicle: Vehicle?,
    val dossier: JsonObject?,
    val registration: RoadPaper?,
    val registrationOccupied: Boolean,
    val policy: RoadPaper?,
    val orders: List<OrdersRow>,
    /** Идентификатор машины на момент сборки этих данных. */
    val latestVehicleId: String? = null,
)
