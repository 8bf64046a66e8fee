/*
 * Enumerates four import sources, with no data or behaviour attached to any constant.
 */
package ru.rennono.inucar.feature.europrotocol

enum class EuroDriverImportSource {
    Vehicle,
    Documents,
    Driver,
    Owner
}
