/*
 * Bounds checks for optional service intervals; a null value passes.
 */
package ru.rennono.inucar.feature.service

internal fun validInterval(km: Int?, months: Int?): Boolean =
    (km == null || km in 0..1_000_000) && (months == null || months in 0..1_200)
