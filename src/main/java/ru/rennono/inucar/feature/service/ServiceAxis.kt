package ru.rennono.inucar.feature.service

/** Which targets the next service has: none, a date, a mileage or both. */
enum class ServiceAxis { None, Date, Mileage, Both }
