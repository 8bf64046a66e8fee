package ru.rennono.inucar.feature.tryon

/**
 * Как раскрасить образец плёнки.
 */
sealed interface TintSwatch {
    /** Один цвет. */
    data class Tinted(val hex: String) : TintSwatch

    /** Затемнение заданной степени. */
    data class Smoke(val darkness: Float) : TintSwatch

    /** Пара цветов. */
    data class Duotone(val first: String, val second: String) : TintSwatch
}
