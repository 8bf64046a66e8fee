package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/** Serializable interior document: schema version, catalog, renderer and an optional draft. */
@Serializable
internal data class InteriorDocument(
    val version: Int,
    val catalog: String,
    val renderer: String,
    val draft: InteriorDraft?,
)
