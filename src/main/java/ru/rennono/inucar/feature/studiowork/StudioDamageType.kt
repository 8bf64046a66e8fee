/*
 * Damage kinds for marks, serialized under their constant names, e.g. paintChip.
 */
package ru.rennono.inucar.feature.studiowork

import kotlinx.serialization.Serializable

@Serializable
enum class StudioDamageType {
    chip, scratch, dent, scuff, paintChip, hidden, other
}
