/*
 * Lists the seven kinds of evidence photo and maps each kind to a string resource for its label.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes enum values by name by default, so renaming a constant changes the
 * encoded form.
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

/** What the photo shows, for the evidence appendix. */
val EuroPhotoKind.label: Int
    get() = when (this) {
        // This `when` has no else branch, so adding a kind will not compile until that kind is
        // given a label.
        EuroPhotoKind.Overview -> ru.rennono.inucar.R.string.europrotocol_photo_kind_overview
        EuroPhotoKind.Positions -> ru.rennono.inucar.R.string.europrotocol_photo_kind_positions
        EuroPhotoKind.PlateA -> ru.rennono.inucar.R.string.europrotocol_photo_kind_plate_a
        EuroPhotoKind.PlateB -> ru.rennono.inucar.R.string.europrotocol_photo_kind_plate_b
        EuroPhotoKind.DamageA -> ru.rennono.inucar.R.string.europrotocol_photo_kind_damage_a
        EuroPhotoKind.DamageB -> ru.rennono.inucar.R.string.europrotocol_photo_kind_damage_b
        EuroPhotoKind.Witness -> ru.rennono.inucar.R.string.europrotocol_photo_kind_witness
    }
