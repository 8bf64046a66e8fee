package ru.rennono.inucar.feature.dossier

/**
 * Sets how VehicleCheckFixture answers; consent replies are the same in every mode.
 */
enum class VehicleCheckFixtureMode {
    /** A pending check becomes a finished report on the next poll. */
    Ready,

    /** Checks stay pending. */
    Pending,

    /** Starting a check answers with the limited status. */
    Limited,

    /** Everything except consent, wallet and starting a check fails with an IOException. */
    Offline,
}
