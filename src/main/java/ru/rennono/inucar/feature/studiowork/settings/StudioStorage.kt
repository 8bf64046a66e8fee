package ru.rennono.inucar.feature.studiowork.settings

/** Storage location with the value used on the wire. */
enum class StudioStorage(val wire: String) {
    Device("device"),
    Server("server");

    companion object {
        /**
         * Unknown or null wire values give null, not a default.
         */
        fun from(wire: String?): StudioStorage? = entries.firstOrNull { it.wire == wire }
    }
}
