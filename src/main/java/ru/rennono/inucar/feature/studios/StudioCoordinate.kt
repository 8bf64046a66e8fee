package ru.rennono.inucar.feature.studios

/**
 * A studio position rounded to 1/100 of a degree. Only ever constructed via [rounded].
 */
class StudioCoordinate private constructor(val lat: Double, val lon: Double) {
    companion object {
        /** Null when either value is out of range or NaN; normalizes `-0.0` to `0.0`. */
        fun rounded(
            lat: Double,
            lon: Double,
        ): StudioCoordinate? {
            // Negated inclusive checks, so a NaN (which fails both comparisons) is rejected.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            // Rounds half away from zero to two decimals. Adding 0.0 maps -0.0 to 0.0
            // so a negative zero is never published.
            fun round(value: Double): Double =
                kotlin.math.sign(value) * kotlin.math.floor(kotlin.math.abs(value) * 100.0 + 0.5) / 100.0 + 0.0
            // Example: 37.6173 becomes 37.62. A value of -0.004 rounds to -0.0, and the added 0.0
            // turns that into 0.0.
            return StudioCoordinate(round(lat), round(lon))
        }
    }
}
