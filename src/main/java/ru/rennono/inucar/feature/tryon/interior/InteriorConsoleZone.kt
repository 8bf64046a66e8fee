/*
 * Maps each console zone to an id and an optional upholstery zone. Wheel has none, so its title
 * and change check use wheel-specific handling.
 */
package ru.rennono.inucar.feature.tryon.interior

import ru.rennono.inucar.R

internal enum class InteriorConsoleZone(val id: String, val upholsteryZone: InteriorZone?) {
    Seats("seats", InteriorZone.Seats),
    Doors("doors", InteriorZone.Doors),
    Decor("decor", InteriorZone.Decor),
    Headliner("headliner", InteriorZone.Headliner),
    Wheel("wheel", null);

    val title: Int
        get() = upholsteryZone?.label ?: R.string.volna3_interior_wheel

    /**
     * Upholstery zones count as changed when their setup has a selection, and Wheel counts as
     * changed when look.wheel is non-null.
     */
    fun isChanged(look: InteriorLook): Boolean =
        upholsteryZone?.let { look.setup(it).hasSelection } ?: (look.wheel != null)
}
