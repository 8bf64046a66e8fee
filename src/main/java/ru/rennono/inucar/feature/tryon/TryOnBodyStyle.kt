/*
 * Enumerates vehicle body styles for try-on, each pairing a lowercase value string with the string
 * resource id used as its label, and is serializable with kotlinx.serialization; Unknown is an
 * ordinary entry with its own label.
 */
package ru.rennono.inucar.feature.tryon

import kotlinx.serialization.Serializable
import ru.rennono.inucar.R

@Serializable
enum class TryOnBodyStyle(val value: String, val label: Int) {
    Sedan("sedan", R.string.tryon_vehicle_sedan),
    Hatchback("hatchback", R.string.tryon_vehicle_hatchback),
    Wagon("wagon", R.string.tryon_vehicle_wagon),
    Coupe("coupe", R.string.tryon_vehicle_coupe),
    Convertible("convertible", R.string.tryon_vehicle_convertible),
    Crossover("crossover", R.string.tryon_vehicle_crossover),
    Suv("suv", R.string.tryon_vehicle_suv),
    Pickup("pickup", R.string.tryon_vehicle_pickup),
    Van("van", R.string.tryon_vehicle_van),
    Unknown("unknown", R.string.tryon_vehicle_unknown_body);
}
