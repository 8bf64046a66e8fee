package ru.rennono.inucar.feature.service

// Марка и модель авто для подсказки поиска.
data class ServiceVehicleHint(val make: String, val model: String)
