package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming or removing a constant breaks decoding of stored
 * photos.
 */
@Serializable
enum class EuroPhotoKind {
    Overview,
    Positions,
    PlateA,
    PlateB,
    DamageA,
    DamageB,
    Witness
}
