package ru.rennono.inucar.feature.handbook

import kotlinx.serialization.Serializable

/** Архив выбранных красок с номером версии. */
@Serializable
internal data class PaintArchive(val version: Int, val selections: List<PaintSelection> = emptyList())
