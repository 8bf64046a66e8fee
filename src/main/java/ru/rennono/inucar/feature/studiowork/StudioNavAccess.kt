package ru.rennono.inucar.feature.studiowork

import ru.rennono.inucar.R

/**
 * Доступность пункта навигации студии по тарифу.
 */
enum class StudioNavAccess(
    /** Строка со статусом доступности пункта. */
    val status: Int?,
    /** Метка тарифа на самом пункте. */
    val badge: Int? = null,
) {
    /**
     * Open has neither status nor badge; Addon has a status but no badge.
     */
    Open(null),
    Standard(R.string.sw_nav_available_standard, R.string.sw_nav_standard),
    Max(R.string.sw_nav_available_max, R.string.sw_nav_max),

    /** Отдельная покупка поверх тарифа. */
    Addon(R.string.sw_nav_addon),
}
