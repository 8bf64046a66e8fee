package ru.rennono.inucar.feature.tryon.interior

import androidx.annotation.StringRes
import ru.rennono.inucar.R

/** A zone on the cabin photograph. `Wheel` alone has no upholstery behind it,
 *  so [upholsteryZone] is null and its change state comes from the wheel choice. */
enum class InteriorShowroomZone(val id: String, val upholsteryZone: InteriorZone?, @StringRes val title: Int) {
    Seats("seats", InteriorZone.Seats, R.string.volna3_interior_seats),
    Doors("doors", InteriorZone.Doors, R.string.volna3_interior_doors),
    Decor("decor", InteriorZone.Decor, R.string.volna3_interior_decor),
    Headliner("headliner", InteriorZone.Headliner, R.string.volna3_interior_headliner),
    Wheel("wheel", null, R.string.volna3_interior_wheel),
    ;

    /**
     * Example: Seats checks look.setup(InteriorZone.Seats).hasSelection, and Wheel counts as
     * changed only when look.wheel is non-null.
     */
    fun isChanged(look: InteriorLook): Boolean = upholsteryZone?.let { look.setup(it).hasSelection } ?: (look.wheel != null)
}
