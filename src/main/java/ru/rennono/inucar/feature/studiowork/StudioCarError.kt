package ru.rennono.inucar.feature.studiowork

/** Ошибки проверки черновика автомобиля. */
internal enum class StudioCarError {
    Owner,
    /**
     * Brand and model are both blank.
     */
    CarName,
    /**
     * A non-empty year doesn't parse or is outside 1900..2100.
     */
    Year
}
