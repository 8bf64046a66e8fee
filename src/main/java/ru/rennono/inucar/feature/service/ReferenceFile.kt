package ru.rennono.inucar.feature.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Образ сводной таблицы: корень с полем «модели» и необязательным полем meta.
 */
@Serializable
data class ReferenceFile<T>(
    @SerialName("модели")
    val models: List<T>,
    private val meta: JsonObject? = null,
) {
    /**
     * Номер редакции таблицы из meta.«версия». Принимается только целое от 1 до 2^53 − 1
     * (представимое в JS без потери точности); строка, дробь или число вне диапазона дают null.
     */
    val version: Long?
        get() = (meta?.get("версия") as? JsonPrimitive)
            ?.takeUnless { it.isString }
            ?.longOrNull
            ?.takeIf { it in 1..9_007_199_254_740_991L }
}
