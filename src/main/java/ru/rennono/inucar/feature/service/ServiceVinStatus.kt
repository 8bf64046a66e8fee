/*
 * Declares four VIN status values, none of them carrying data.
 */
package ru.rennono.inucar.feature.service

enum class ServiceVinStatus { Loading, Invalid, NotFound, NoAnswer }
