package ru.rennono.inucar.data

import kotlinx.serialization.Serializable

/**
 * Одна отметка на кузове — состояние детали.
 */
@Serializable
data class BodyMark(
    val zone: BodyZone,
    val condition: BodyCondition,
    /** свободный комментарий; по умолчанию пустой. */
    val note: String = "",
)
