package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable

/**
 * Самостоятельная модель конфигурации образа для примерки.
 */
@Serializable
data class TryOnLook(
    val filmId: String? = null,
    val bodykitId: String? = null,
    val wheelsId: String? = null,
    /** Диаметр выбранных дисков. */
    val wheelDiameter: Int? = null,
    /** Класс ТС. */
    val vehicleClass: String? = null,
    val calipersId: String? = null,
    val tintIds: List<String> = emptyList(),
    val lightsIds: List<String> = emptyList(),
    val extraIds: List<String> = emptyList(),
) {
    /** Сколько категорий уже заполнено. */
    val categoryCount: Int
        get() = listOf(
            filmId != null,
            bodykitId != null,
            wheelsId != null || wheelDiameter != null,
            calipersId != null,
            tintIds.isNotEmpty(),
            lightsIds.isNotEmpty(),
            extraIds.isNotEmpty(),
        ).count { it }
}
