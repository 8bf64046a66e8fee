package ru.rennono.inucar.feature.tryon

/**
 * Switches for the try-on catalog preview; everything but [vinyl] and
 * [wheelStyles] defaults to off.
 */
data class TryOnCatalogPreview(
    val vinyl: Boolean,
    val wheelStyles: Boolean,
    val photo: Boolean = false,
    val photoFilmIndex: Int? = null,
    val resultShareFixture: Boolean = false,
    val live: Boolean = false,
)
