package ru.rennono.inucar.feature.service

/** What a reference lookup found: the schedule and the supply variants. */
data class ServiceResult(
    val schedule: ServiceSchedule?,
    val variants: List<VehicleSupplies>,
)
