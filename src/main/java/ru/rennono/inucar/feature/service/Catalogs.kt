package ru.rennono.inucar.feature.service

/** The service schedule catalog together with the vehicle supplies catalog. */
internal data class Catalogs(val schedules: Catalog<ServiceSchedule>, val supplies: Catalog<VehicleSupplies>)
