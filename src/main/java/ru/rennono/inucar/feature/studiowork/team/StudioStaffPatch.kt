package ru.rennono.inucar.feature.studiowork.team

/**
 * Изменение сотрудника раздела «Команда»: «не менять» или «установить значение (в т.ч. пустое)».
 */
sealed interface StudioStaffPatch {
    /**
     * Keeps the current value, unlike Set(null), which sets an empty one.
     */
    data object Unchanged : StudioStaffPatch

    /** Новое значение; id может быть null. */
    data class Set(val id: String?) : StudioStaffPatch
}
