/*
 * Enumerates signature states, including outdated and a missing client or studio signature.
 */
package ru.rennono.inucar.feature.studiowork

enum class StudioSignatureState {
    Unsigned,
    Signed,
    Outdated,
    MissingClient,
    MissingStudio
}
