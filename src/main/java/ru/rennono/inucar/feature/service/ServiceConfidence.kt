/*
 * Defines three confidence values: Manufacturer, Dealer and Conflicting.
 */
package ru.rennono.inucar.feature.service

enum class ServiceConfidence {
    Manufacturer,
    Dealer,
    Conflicting,
}
