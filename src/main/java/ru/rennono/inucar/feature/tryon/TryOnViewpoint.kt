/*
 * Lists vehicle angles for try-on, each pairing a lowercase string value with a string resource
 * used as its label.
 */
package ru.rennono.inucar.feature.tryon

import androidx.annotation.StringRes
import kotlinx.serialization.Serializable
import ru.rennono.inucar.R

/**
 * Serialized by constant name, e.g. FrontThreeQuarter, not by value.
 */
@Serializable
enum class TryOnViewpoint(val value: String, @StringRes val label: Int) {
    Front("front", R.string.tryon_vehicle_front),
    FrontThreeQuarter("front_three_quarter", R.string.tryon_vehicle_front_three_quarter),
    Side("side", R.string.tryon_vehicle_side),
    RearThreeQuarter("rear_three_quarter", R.string.tryon_vehicle_rear_three_quarter),
    Rear("rear", R.string.tryon_vehicle_rear),
    Unknown("unknown", R.string.tryon_vehicle_unknown_viewpoint),
}
