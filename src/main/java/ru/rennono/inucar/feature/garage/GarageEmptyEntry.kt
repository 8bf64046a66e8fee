/*
 * Lists four plain constants with no data or behavior of their own.
 */
package ru.rennono.inucar.feature.garage

enum class GarageEmptyEntry {
    Portrait,
    Retry,
    Loading,
    Add,
}
