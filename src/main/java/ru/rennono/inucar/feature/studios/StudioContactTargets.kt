package ru.rennono.inucar.feature.studios

/** User-initiated contact targets for a public studio. */
data class StudioContactTargets(
    /** Number to dial; null when there is none. */
    val dialNumber: String?,
    /** Destination to navigate to; null when there is none. */
    val destination: String?,
)
