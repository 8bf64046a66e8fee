package ru.rennono.inucar.feature.dossier

import kotlinx.serialization.Serializable

/** Блок legacy-записи: опциональный заголовок секции и список строк. */
@Serializable
data class LegacyBlock(
    val title: String? = null,
    val entries: List<LegacyEntry>,
)
