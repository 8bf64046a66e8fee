/*
 * Three body layers, each pairing a string resource id for its title with one for its caption.
 */
package ru.rennono.inucar.ui

import ru.rennono.inucar.R

internal enum class BodyLayer(val title: Int, val caption: Int) {
    Factory(R.string.vehicle_body_factory, R.string.vehicle_factory_caption),
    Lived(R.string.vehicle_body_lived, R.string.vehicle_lived_caption),
    Protected(R.string.vehicle_body_protected, R.string.vehicle_protected_caption),
}
