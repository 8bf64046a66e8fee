package ru.rennono.inucar.feature.studiowork

/** Product tier of the studio; unknown or missing values fall back to [Lite]. */
enum class StudioTier(val finance: Boolean, val funnel: Boolean) {
    Lite(finance = false, funnel = false),
    Standard(finance = true, funnel = false),
    Max(finance = true, funnel = true);

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Standard" or null both yield Lite.
         */
        fun from(tier: String?): StudioTier = when (tier) {
            "standard" -> Standard
            "max" -> Max
            else -> Lite
        }
    }
}
