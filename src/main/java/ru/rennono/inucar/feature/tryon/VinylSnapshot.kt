package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/** The bundled vinyl catalog file: its items. */
@Serializable
public data class VinylSnapshot(val items: List<VinylFilm>)

/** Where a vinyl entry was checked; only the date is read. */
@Serializable
public data class VinylProvenance(val verifiedAt: String? = null)
