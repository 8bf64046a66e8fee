/*
 * Reasons the live mask is turned off; offReason returns null when none applies.
 */
package ru.rennono.inucar.feature.tryon

enum class LiveMaskOff {
    NoMask,
    SessionChanged,
    FutureFrame,
    Ambiguous,
    Lost,
    NoLock,
    LowConfidence,
    InvalidTime,
    Stale,
    ProviderFailed,
}
